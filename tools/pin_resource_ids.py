#!/usr/bin/env python3
"""Renumbers the resource types in an APK that Debian's aapt packed, so the ids come out as R.java gives them.

aapt always gives type 1 to attr, even when the app declares none, and fails when public.xml
moves another type there. R.java numbers drawable 1, mipmap 2, string 3 and style 4 (aapt's
alphabetical entry order is kept), so the empty attr type moves behind the others and every
reference to the app's own resources follows. Usage: pin_resource_ids.py APK"""
import re, struct, sys, zipfile

# A Res_value that references this package: size 8, res0 0, TYPE_REFERENCE, data 0x7fTTEEEE.
REFERENCE = re.compile(rb'(\x08\x00\x00\x01..)(.)\x7f', re.S)


def renumber(type_id, type_count):
    return (type_id - 2) % type_count + 1


def shift_references(data, type_count):
    return REFERENCE.sub(lambda m: m.group(1) + bytes([renumber(m.group(2)[0], type_count)]) + b'\x7f', data)


def pin_table(data):
    data = bytearray(data)
    package = struct.unpack_from('<H', data, 2)[0]
    while struct.unpack_from('<H', data, package)[0] != 0x0200:
        package += struct.unpack_from('<I', data, package + 4)[0]
    header_size = struct.unpack_from('<H', data, package + 2)[0]
    package_end = package + struct.unpack_from('<I', data, package + 4)[0]
    # The type names are looked up by id - 1, so attr's name moves from first to last.
    pool = package + struct.unpack_from('<I', data, package + 268)[0]
    type_count = struct.unpack_from('<I', data, pool + 8)[0]
    offsets = data[pool + 28:pool + 28 + 4 * type_count]
    data[pool + 28:pool + 28 + 4 * type_count] = offsets[4:] + offsets[:4]
    chunk = package + header_size
    while chunk < package_end:
        chunk_type, _, size = struct.unpack_from('<HHI', data, chunk)
        if chunk_type in (0x0201, 0x0202):  # a type, a type spec
            data[chunk + 8] = renumber(data[chunk + 8], type_count)
        chunk += size
    return shift_references(bytes(data), type_count), type_count


def main(apk):
    with zipfile.ZipFile(apk) as source:
        entries = [(info, source.read(info)) for info in source.infolist()]
    table, type_count = pin_table(next(data for info, data in entries if info.filename == 'resources.arsc'))
    with zipfile.ZipFile(apk, 'w') as target:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = table
            elif info.filename.endswith('.xml'):
                data = shift_references(data, type_count)
            target.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
