#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt2, as shared/BUILD-NOTES.md describes:
# compiles the unpacked libraries' res/ (from libs/target/aars, after the mechanical changes this
# aapt2 needs, made on copies) and src/main/res, links them against framework-res.apk into
# target/resources.ap_, writes the R classes (app.res.R and one per library package) to
# target/generated-sources/r, and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$root/libs/target/aars
work=$root/target/res-build
gen=$root/target/generated-sources/r
[ -d "$aars" ] || { echo "resources.sh: $aars is missing: build libs/ first (mvn -f libs/pom.xml install)"; exit 1; }
[ -x "$aapt2" ] || { echo "resources.sh: no aapt2 at $aapt2 (apt-get install aapt android-framework-res)"; exit 1; }
mkdir -p "$work/lib-zips" "$work/lib-res"
rm -rf "$gen" "$work/app.zip"
links=()
pkgs=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$dir/res" ] || continue
  zip=$work/lib-zips/$name.zip
  if [ ! -f "$zip" ] || [ "$dir/res" -nt "$zip" ]; then
    res=$work/lib-res/$name
    rm -rf "$res"; cp -r "$dir/res" "$res"
    # folders qualified -v31 and higher name framework resources that API 29 lacks
    find "$res" -mindepth 1 -maxdepth 1 -type d | { grep -E -- '-v(3[1-9]|[4-9][0-9])(-|$)' || true; } | xargs -r rm -rf
    # <macro> is unknown to this aapt2: put each value in place of @macro/NAME
    if grep -rqs '<macro ' "$res"; then
      perl -0777 -ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' "$res"/values/*.xml > "$work/$name.macros"
      { grep -rl '@macro/' "$res" || true; } | xargs -r perl -i -pe '
        BEGIN { open(M, "<", "'"$work/$name.macros"'"); while (<M>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } }
        s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge'
      perl -i -ne 'print unless /^\s*<macro name=/' "$res"/values/*.xml
    fi
    # android:lStar is API 31: dropped here, put back into R below
    find "$res" -path "*/values/*.xml" | xargs -r perl -i -ne 'print unless /<attr name="android:lStar"\/>/'
    "$aapt2" compile --dir "$res" -o "$zip"
  fi
  links+=(-R "$zip")
done
"$aapt2" compile --dir "$root/src/main/res" -o "$work/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'app.res' | sort -u | paste -sd: -)
mkdir -p "$gen"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
"$aapt2" link "${assets[@]}" -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${links[@]}" -R "$work/app.zip" --java "$gen" --extra-packages "$extra" -o "$root/target/resources.ap_"
# put android:lStar (0x0101055c) back into every ColorStateListItem styleable
find "$gen" -name R.java | xargs perl -0777 -i -pe '
  if (/public static final int\[\] ColorStateListItem=\{([^}]*)\};/) {
    my @ids = map { s/\s//gr } grep { /\S/ } split /,/, $1;
    my @sorted = sort { hex($a) <=> hex($b) } (@ids, "0x0101055c");
    my ($at) = grep { $sorted[$_] eq "0x0101055c" } 0..$#sorted;
    my $list = join(", ", @sorted);
    s/public static final int\[\] ColorStateListItem=\{[^}]*\};/public static final int[] ColorStateListItem={ $list };/;
    s/(public static (?:final )?int ColorStateListItem_\w+=)(\d+);/$1 . ($2 >= $at ? $2 + 1 : $2) . ";"/ge;
    s/(public static (?:final )?int ColorStateListItem_android_alpha=\d+;)/$1\n    public static final int ColorStateListItem_android_lStar=$at;/;
  }'
config=$root/target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=app.res
PROPS
