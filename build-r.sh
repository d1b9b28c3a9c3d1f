# Puts the AARs' classes into target/classes and makes R and the resource apk with Debian's aapt.
set -e
t=target
rm -rf $t/r && mkdir -p $t/r $t/classes
res= pkgs=
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf $d && unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d $t/classes
    if [ -d $d/res ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages ${pkgs#:} -J $t/r -F $t/resources.ap_
javac -nowarn --release 8 -d $t/classes $(find $t/r -name R.java)
