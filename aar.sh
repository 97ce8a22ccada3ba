# Run by the pom in target/ with every AAR dependency: unpacks each into its own numbered folder,
# puts its classes in classes/, then has Debian's aapt make R and app.apk (the resources
# Robolectric reads) from the app's res/ and the AARs' res/.
set -e
rm -rf aar classes test-classes r
mkdir -p classes r
n=0 res= pkgs=
for f; do
    n=$((n + 1))
    mkdir -p aar/$n
    (cd aar/$n && jar xf "$f")
    if [ -f aar/$n/classes.jar ]; then (cd classes && jar xf ../aar/$n/classes.jar); fi
    if [ -d aar/$n/res ]; then res="$res -S aar/$n/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/$n/AndroidManifest.xml)"
done
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find r -name R.java)
