#!/usr/bin/env python3
"""Unpacks each AAR in AAR_DIR: its res/ and AndroidManifest.xml into AAR_DIR/<name>/ (for aapt), the
classes of its classes.jar into CLASSES_DIR (one jar for the class paths), with the Kotlin module
files that let Kotlin find top-level functions.

The AARs' resources are written for aapt2; Debian's aapt (aapt1) reads them once a few aapt2-only
forms are rewritten into their aapt1 equivalents: <id name> as <item type="id">, <macro> values put
in place of each @macro/ reference, and an attribute named twice in one declare-styleable once, android: attributes without a format, a fraction
<dimen> as <item type="dimen">, @id/ in layouts as @+id/ (aapt1 wants
an id defined before its use), and no resources for API levels past the framework aapt links against.

usage: unpack.py AAR_DIR CLASSES_DIR"""
import io, os, re, sys, zipfile

aar_dir, classes_dir = sys.argv[1:3]
FRAMEWORK_API = 29  # Debian's framework-res.apk, which aapt links against
NEWER_ANDROID_ATTRS = ("lStar",)  # attributes of later APIs: a local attr keeps their R.styleable names
MACRO = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
STYLEABLE = re.compile(r'(<declare-styleable [^>]*>)(.*?)(</declare-styleable>)', re.S)


def dedupe_attrs(match):
    seen, lines = set(), []
    for line in re.findall(r'\s*<attr\b[^>]*/>|\s*<attr\b[^>]*>.*?</attr>|\s*<!--.*?-->|\s+', match.group(2), re.S):
        name = re.search(r'<attr\b[^>]*name="([^"]+)"', line)
        if name and name.group(1) in seen:
            continue
        if name:
            seen.add(name.group(1))
        lines.append(line)
    return match.group(1) + "".join(lines) + match.group(3)


files, macros = {}, {}
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith(".aar"):
        continue
    out = os.path.join(aar_dir, name[:-4])
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        for entry in aar.namelist():
            version = re.search(r'^res/[^/]*-v(\d+)/', entry)
            if version and int(version.group(1)) > FRAMEWORK_API:
                continue
            if entry.startswith("res/") and entry.endswith(".xml"):
                text = aar.read(entry).decode("utf-8")
                if entry.startswith("res/values"):
                    macros.update(MACRO.findall(text))
                    text = MACRO.sub("", text)
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = STYLEABLE.sub(dedupe_attrs, text)
                    text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
                    for attr in NEWER_ANDROID_ATTRS:
                        text = text.replace(f'<attr name="android:{attr}"/>', f'<attr name="android_{attr}" format="float"/>')
                    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
                elif entry.startswith("res/layout"):
                    text = text.replace('"@id/', '"@+id/')
                files[os.path.join(out, entry)] = text
            elif entry.startswith("res/") or entry == "AndroidManifest.xml":
                aar.extract(entry, out)
        if "classes.jar" in aar.namelist():
            with zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))) as jar:
                for entry in jar.namelist():
                    if not entry.startswith("META-INF/") or entry.endswith(".kotlin_module"):
                        jar.extract(entry, classes_dir)


def expand(text):
    while "@macro/" in text:
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)].strip(), text)
    return text


for path, text in files.items():
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(expand(text))
