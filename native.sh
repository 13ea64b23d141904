# Run by exec-maven-plugin (process-classes, after javac has written the JNI headers to
# target/native/include): builds the stand-in of the native library jnisgfdu06 from
# stubs/jnisgfdu06.c into target/native, which is on java.library.path for tests and the start.
# $1 is Maven's ${java.home}.
set -e
J=$1
[ -f "$J/include/jni.h" ] || J=$J/..
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -Werror -I"$J/include" -I"$J/include/linux" -Itarget/native/include \
  -o target/native/libjnisgfdu06.so stubs/jnisgfdu06.c
