[playlist]
File1=http://localhost:8765/track2.ogg
Title1=Radio Pick One
Length1=2
File2=http://localhost:8765/track.ogg
Title2=Radio Pick Two
Length2=2
NumberOfEntries=2
Version=2
