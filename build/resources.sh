#!/bin/sh
# Maven puts no AAR on a class path: this unpacks the support library's AARs (their classes into
# target/classes, the test-only ones into target/test-classes) and compiles the app's resources
# with aapt into R.java and the resource package that Robolectric reads.
set -e
target="$1"
res=""
pkgs=""
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
	[ -f "$aar" ] || continue
	dir="$target/aar/unpacked/$(basename "$aar" .aar)"
	case "$aar" in */test/*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
	if [ ! -d "$dir" ]; then
		rm -rf "$dir.tmp"
		mkdir -p "$dir.tmp" "$classes"
		unzip -q -o "$aar" -d "$dir.tmp"
		for jar in "$dir.tmp"/classes.jar "$dir.tmp"/libs/*.jar; do
			[ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
		done
		mv "$dir.tmp" "$dir"
	fi
	[ "$classes" = "$target/classes" ] || continue
	[ -d "$dir/res" ] && res="$res -S $dir/res"
	if [ -s "$dir/R.txt" ]; then
		pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
	fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
	--extra-packages "$pkgs" -J "$target/generated-sources/r" -F "$target/resources.ap_"
