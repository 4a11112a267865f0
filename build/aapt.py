#!/usr/bin/env python3
"""Runs Debian's aapt over the app's res/ and the unpacked AARs' res/: writes R.java for the app's
packages and for each AAR's package (one set of ids), and the resource APK that Robolectric loads.

usage: aapt.py BASEDIR AAR_DIR GEN_DIR TARGET_DIR FRAMEWORK_APK APP_PACKAGES"""
import os, re, subprocess, sys

base, aar_dir, gen, target, framework, app_packages = sys.argv[1:7]
res_dirs = [os.path.join(base, "src/main/res")]
packages = app_packages.split(":")
for name in sorted(os.listdir(aar_dir)):
    manifest = os.path.join(aar_dir, name, "AndroidManifest.xml")
    if not os.path.exists(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    if os.path.isdir(os.path.join(aar_dir, name, "res")):
        res_dirs.append(os.path.join(aar_dir, name, "res"))
        packages.append(package)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-I", framework, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
       "--extra-packages", ":".join(p for p in packages if p)]
for d in res_dirs:
    cmd += ["-S", d]
# the app's assets (file:///android_asset/...) go into the resource APK, where Robolectric reads them
if os.path.isdir(os.path.join(base, "src/main/assets")):
    cmd += ["-A", os.path.join(base, "src/main/assets")]
subprocess.run(cmd, check=True)
