/*
 * Re-signs a binary download package: toSignPkg finds the package in a source directory, reads its
 * header and sections in stream order, and signs every library entry and every app or
 * dynamic-library entry in the other-files section with an RSA private key. It then rebuilds the
 * package with regenerated sizes and a new SHA-256 check hash, and writes it under the same name
 * into the target directory. Reading and rebuilding follow one layout: header, firmware, an
 * optional logo, UID and clear-data flag, then counted lists of libraries, fonts, desktop entries
 * and other files. readName and resetNameBuf share one 256-byte name buffer, which is cleared
 * after each name is copied out. Outcomes are returned as a {code, message} array, and exceptions
 * raised inside the parse are caught and reported as a code.
 */
package com.nordemex.commonpos;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.util.LinkedList;
import java.util.Random;

public class PkgUtil {

    /**
     * Only its length is used here. It fixes how many leading bytes are read as the tag, and the
     * content of the input tag is never compared against it.
     */
    protected static final byte[] PKG_TAG = "NEWPOS_DOWNLOAD_PACKAGE".getBytes();
    protected static final byte[] VER_UMS = "VER-UMS".getBytes();

    /**
     * Type codes compared against the 4-byte type of each other-file entry. Codes 10 and 12 mark
     * entries that carry a CID and get signed, and 12 is also passed to the sign tail for every
     * entry in the library section.
     */
    protected static final int TASK_FIRMWARE_FILE = 9;
    protected static final int TASK_APP_FILE = 10;
    protected static final int TASK_FONT_FILE = 11;
    protected static final int TASK_DYNAMIC_LIB_FILE = 12;
    protected static final int TASK_DATA_FILE = 13;
    protected static final int TASK_DESKTOP_FILE = 15;

    public static void main(String[] args) {

    }

    /**
     * To sign the pkg file with private key.
     * @param pkFilePath The private key file path.
     * @param srcDir The directory of the unsigned pkg file.
     * @param targetDir The directory to store the signed pkg.
     * @return {retCode, retMsg}.
     * 0: process successfully.
     * 1: No pkg file found, pkg file not found or encrypt error.
     * -3: Unanticipated exception.
     */
    public static String[] toSignPkg(String pkFilePath, String srcDir, String targetDir){
        // The defaults describe success. Each failure path below overwrites both values before the
        // array is returned.
        String retCode = "0";
        String retMsg = "Signed successed!";
        // Scratch buffer shared by readName and resetNameBuf. A name longer than 255 bytes runs
        // past its end, and the resulting exception is reported as -3.
        byte[] nameBuf =new byte[256];
        // Utility.getPkgName picks the package file in srcDir. A null result returns code 1 before
        // any file is opened, and the same name is reused for the output file in targetDir.
        String pkgName = Utility.getPkgName(srcDir);
        if(pkgName == null){
            retCode="1";
            retMsg="No pkg file exist in directory,"+srcDir;
            return new String[]{retCode,retMsg};
        }

        String pkgPath = srcDir+File.separator+pkgName;

        File file = new File(pkgPath);//src path
        FileInputStream ins =null;
        DataInputStream dis =null;

        // When the file is missing, the whole parse is skipped and the else branch below sets code
        // 1.
        if(file.exists()){
            try{
                ins = new FileInputStream(file);
                dis = new DataInputStream(ins);

                // The tag bytes are copied to the output as read.
                byte[] pkgTag = new byte[PKG_TAG.length];
                dis.read(pkgTag,0,pkgTag.length);

                DBG.printMemmory("TAG", pkgTag);
                // The stored total size is read only to move the stream forward. The output gets a
                // freshly computed size at the rebuild step.
                byte[] pkgFileSize = new byte[4];
                dis.read(pkgFileSize,0,pkgFileSize.length);
                DBG.printMemmory("SIZE", pkgFileSize);

                // The item bytes are written back unchanged.
                byte[] item =new byte[2];
                dis.read(item,0,item.length);
                DBG.printMemmory("item", item);


                byte[] formatVer = new byte[4];
                // Only 2 bytes are read into a 4-byte buffer, so the upper two bytes stay zero and
                // the parsed version comes from the two stored bytes alone. The header write below
                // copies back just those 2 bytes, and the size sum counts them as 2.
                dis.read(formatVer,0,2);
                DBG.printMemmory("formatVer", formatVer);

                // The reserved bytes are copied through. The old check hash is read only to skip
                // it, since a new hash is computed over the rebuilt package.
                byte[] reserved = new byte[16];
                dis.read(reserved,0,reserved.length);
                DBG.printMemmory("reserved", reserved);

                byte[] checkHash = new byte[32];
                dis.read(checkHash,0,checkHash.length);
                DBG.printMemmory("checkHash", checkHash);

                ///////////////// About to start tranverse the pkg file.////////////////

                int pos = readName(nameBuf, dis);
                // pos counts the terminating zero, so firmwareName keeps its trailing NUL and is
                // written back in the same form. This relies on nameBuf having been zeroed before
                // the name was read.
                byte[] firmwareName = new byte[pos];
                System.arraycopy(nameBuf, 0, firmwareName, 0, pos);
                resetNameBuf(nameBuf);
                DBG.printMemmory("firmwareName", firmwareName);

                byte[] firmwareSize = new byte[4];
                dis.read(firmwareSize,0,firmwareSize.length);
                DBG.printMemmory("firmwareSize", firmwareSize);
                // When firmwareLen is 0 or less, firmwareData stays null. The null checks in the
                // size sum and the write step then skip it. Firmware bytes are passed through
                // unsigned.
                int firmwareLen = Utility.bytesToIntL2H(firmwareSize);

                byte[] firmwareData = null;
                if(firmwareLen>0){
                    firmwareData = new byte[firmwareLen];
                    dis.read(firmwareData,0,firmwareLen);
                    DBG.printMemmory("firmwareData", firmwareData);
                }

                int formatVerInt = Utility.bytesToIntL2H(formatVer);

                // Logo: name, size and data.
                byte[] logoName = null;
                byte[] logoSize = null;
                byte[] logoData = null;


                // A logo block exists only for a nonzero format version. With version 0, all three
                // logo arrays stay null and add nothing to the size or the output.
                if(formatVerInt>0){
                    pos = readName(nameBuf, dis);
                    logoName = new byte[pos];
                    System.arraycopy(nameBuf, 0, logoName, 0, pos);
                    resetNameBuf(nameBuf);
                    DBG.printMemmory("logoName", logoName);


                    logoSize = new byte[4];
                    dis.read(logoSize,0,logoSize.length);
                    DBG.printMemmory("logoSize", logoSize);
                    int logoLen = Utility.bytesToIntL2H(logoSize);

                    if(logoLen>0){
                        logoData = new byte[logoLen];
                        dis.read(logoData,0,logoLen);
                        DBG.printMemmory("logoData", logoData);
                    }
                }

                ///////////////// To collect all lib files. ////////////////

                byte[] UID = new byte[4];
                dis.read(UID,0,UID.length);
                DBG.printMemmory("UID", UID);

                // UID and the one-byte clear-data flag are copied through unchanged.
                byte[] clearDataTag = new byte[1];
                dis.read(clearDataTag,0,clearDataTag.length);
                DBG.printMemmory("clearDataTag", clearDataTag);

                byte[] curDirLibNum = new byte[4];
                dis.read(curDirLibNum,0,curDirLibNum.length);
                DBG.printMemmory("curDirLibNum", curDirLibNum);
                // This count drives both the read loop below and the write loop at the end. The
                // list holds one fully serialized entry per library, so the write step only
                // concatenates.
                int curDirLibNumLen = Utility.bytesToIntL2H(curDirLibNum);

                LinkedList<byte[]> curLibs = new LinkedList<byte[]>();
                int curLibLen = 0;

                if(curDirLibNumLen>0){
                    for(int i=0; i<curDirLibNumLen; i++){
                        byte[] libName = null;
                        byte[] libType = null;
                        byte[] libSize = null;
                        // libData starts empty, so a library whose size is 0 still goes through
                        // every signing step with an empty payload.
                        byte[] libData = new byte[0];

                        pos = readName(nameBuf, dis);
                        libName = new byte[pos];
                        System.arraycopy(nameBuf, 0, libName, 0, pos);
                        resetNameBuf(nameBuf);
                        DBG.printMemmory("libName", libName);

                        libType = new byte[4];
                        dis.read(libType,0,libType.length);
                        DBG.printMemmory("libType", libType);

                        libSize = new byte[4];
                        dis.read(libSize,0,libSize.length);

                        int size = Utility.bytesToIntL2H(libSize);
                        DBG.printMemmory("libSize", libSize);

                        if(size>0){
                            libData = new byte[size];
                            dis.read(libData,0,size);
                        }

                        ////////////////Sign process starts.////////////////

                        // Get version.
                        byte[] verUMS =Utility.getVersion(libData);
                        // Very important, cut the tail, and than calculate the SHA256.
                        byte[] tmp = Utility.cutFileTailInfo(libData);
                        DBG.printMemmory("verUMS", verUMS);

                        byte[] descUMS = "To sign LIB of ExamplePay.".getBytes();
                        DBG.printMemmory("descUMS", descUMS);

                        // For entries in this section the tail always carries
                        // TASK_DYNAMIC_LIB_FILE, whatever libType says; libType is only copied to
                        // the output. The tail is hashed together with tmp and is also appended
                        // after the signature in the rebuilt entry.
                        byte[] sigTail =Utility.getSignedTailContent(TASK_DYNAMIC_LIB_FILE, libName, verUMS, descUMS);

                        byte[] toHashData =new byte[tmp.length+sigTail.length];
                        System.arraycopy(tmp, 0, toHashData, 0, tmp.length);
                        System.arraycopy(sigTail, 0, toHashData, tmp.length, sigTail.length);

                        // This SHA-256 over tmp followed by sigTail is the value the RSA block
                        // below carries.
                        byte[] hash = Utility.calcSHA256(toHashData);

                        // The 256-byte block is filled strictly in order: 2 leading bytes, 4 time
                        // bytes, 8 fixed bytes, the 32-byte hash, random filler, then 1 closing
                        // byte. cur ends at exactly 256.
                        byte[] toSignData =new byte[256];
                        int cur =0;
                        toSignData[cur ++] =0x6a;
                        toSignData[cur ++] =0x1;

                        // The current time in seconds is written in reversed byte order, the same
                        // reversal applied below to sizes produced by int2ByteArr.
                        byte[] signedDate = Utility.getCurrentSecond();
                        Utility.reverseArray(signedDate);
                        System.arraycopy(signedDate, 0, toSignData, cur, 4);
                        cur +=4;

                        byte[] machineId ={0x38,0x32,0x31,0x30,0x36,0x38,0x36,0x38};
                        System.arraycopy(machineId, 0, toSignData, cur, 8);
                        cur+=8;

                        System.arraycopy(hash, 0, toSignData, cur, hash.length);// hash is 32 bytes.
                        cur +=hash.length;

                        // The filler length is 256 - 2 - 4 - 8 - 32 - 1 = 209, which makes the
                        // block exactly 256 bytes. Changing any field width without changing this
                        // count makes the closing byte land elsewhere or overrun the block.
                        byte[] randomData =new byte[256-2-4-8-32-1];
                        new Random().nextBytes(randomData);//To generate the filler data.
                        System.arraycopy(randomData, 0, toSignData, cur, randomData.length);
                        cur +=randomData.length;

                        toSignData[cur ++] =(byte)0xbc;

                        // The key is loaded from pkFilePath again for every signed entry. A null
                        // result from Utility.encrypt stops the whole call with code 1.
                        RSAPrivateKey privateKey = Utility.getRSAPrivateKeyEncrypted(pkFilePath);
                        byte[] signedData =Utility.encrypt(privateKey, toSignData);

                        // Nothing has been written yet, so the early return leaves targetDir unchanged.
                        if(signedData==null){
                            retCode="1";
                            retMsg="Encrypt error!";
                            return new String[]{retCode,retMsg};
                        }
                        // Replace with signed data.
                        libData = new byte[tmp.length+signedData.length+sigTail.length];
                        System.arraycopy(tmp, 0, libData, 0, tmp.length);
                        System.arraycopy(signedData, 0, libData, tmp.length, signedData.length);
                        System.arraycopy(sigTail, 0, libData, tmp.length+signedData.length, sigTail.length);
                        libSize= Utility.int2ByteArr(libData.length);
                        Utility.reverseArray(libSize);

                        // Serialized library entry: name with its NUL, 4-byte type, 4-byte size,
                        // then data. curLibLen adds up these lengths for the final size sum.
                        byte[] curLib = new byte[libName.length + libType.length + libSize.length + libData.length];
                        System.arraycopy(libName, 0, curLib, 0, libName.length);
                        System.arraycopy(libType, 0, curLib, (libName.length), libType.length);
                        System.arraycopy(libSize, 0, curLib, (libName.length+libType.length), libSize.length);
                        System.arraycopy(libData, 0, curLib, (libName.length+libType.length+libSize.length), libData.length);
                        //Put it into list.
                        curLibs.add(curLib);
                        curLibLen += curLib.length;

                    }//for
                }

                ///////////////// PKG.fonts ////////////////

                byte[] curFontNum = new byte[4];
                // Font entries are copied through unchanged: the name, the size bytes exactly as
                // read, and the data.
                dis.read(curFontNum,0,curFontNum.length);
                DBG.printMemmory("curFontNum", curFontNum);
                int curFontNumLen = Utility.bytesToIntL2H(curFontNum);

                LinkedList<byte[]> curFonts = new LinkedList<byte[]>();
                int curFontLen = 0;

                if(curFontNumLen>0){
                    for(int i=0; i<curFontNumLen; i++){
                        byte[] fontName = null;
                        byte[] fontSize = null;
                        byte[] fontData = null;

                        pos = readName(nameBuf, dis);
                        fontName = new byte[pos];
                        System.arraycopy(nameBuf, 0, fontName, 0, pos);
                        resetNameBuf(nameBuf);
                        DBG.printMemmory("fontName", fontName);

                        fontSize = new byte[4];
                        dis.read(fontSize,0,fontSize.length);

                        int size = Utility.bytesToIntL2H(fontSize);
                        DBG.printMemmory("fontSize", fontSize);

                        // When size is 0 or less, fontData stays null and the entry holds only the
                        // name and the size.
                        if(size>0){
                            fontData = new byte[size];
                            dis.read(fontData,0,size);
                        }

                        byte[] curFont = new byte[fontName.length + fontSize.length + (fontData==null?0:fontData.length)];
                        System.arraycopy(fontName, 0, curFont, 0, fontName.length);
                        System.arraycopy(fontSize, 0, curFont, (fontName.length), fontSize.length);
                        if(fontData!=null)
                            System.arraycopy(fontData, 0, curFont, (fontName.length+fontSize.length), fontData.length);

                        curFonts.add(curFont);
                        curFontLen += curFont.length;

                    }//for
                }

                ///////////////// pkg.desktop ////////////////

                byte[] desktopNum = new byte[4];
                // Desktop entries follow the font layout and are also copied through without
                // signing.
                dis.read(desktopNum,0,desktopNum.length);
                DBG.printMemmory("desktopNum", desktopNum);
                int desktopNumLen = Utility.bytesToIntL2H(desktopNum);

                LinkedList<byte[]> desktops = new LinkedList<byte[]>();
                int desktopLen = 0;

                if(desktopNumLen>0){
                    for(int i=0; i<desktopNumLen; i++){
                        byte[] desktopName = null;
                        byte[] desktopSize = null;
                        byte[] desktopData = null;

                        pos = readName(nameBuf, dis);
                        desktopName = new byte[pos];
                        System.arraycopy(nameBuf, 0, desktopName, 0, pos);
                        resetNameBuf(nameBuf);
                        DBG.printMemmory("desktopName", desktopName);

                        desktopSize = new byte[4];
                        dis.read(desktopSize,0,desktopSize.length);

                        int size = Utility.bytesToIntL2H(desktopSize);
                        DBG.printMemmory("desktopSize", desktopSize);

                        if(size>0){
                            desktopData = new byte[size];
                            dis.read(desktopData,0,size);
                        }

                        byte[] desktop = new byte[desktopName.length + desktopSize.length + (desktopData==null?0:desktopData.length)];
                        System.arraycopy(desktopName, 0, desktop, 0, desktopName.length);
                        System.arraycopy(desktopSize, 0, desktop, (desktopName.length), desktopSize.length);
                        if(desktopData!=null)
                            System.arraycopy(desktopData, 0, desktop, (desktopName.length+desktopSize.length), desktopData.length);

                        desktops.add(desktop);
                        desktopLen += desktop.length;

                    }//for
                }

                ///////////////// pkg.otherfiles ////////////////

                byte[] otherFileNum = new byte[4];
                dis.read(otherFileNum,0,otherFileNum.length);
                DBG.printMemmory("otherFileNum", otherFileNum);

                // Other files carry a type field that decides whether a CID follows and whether
                // the entry is signed.
                int otherFileNumLen = Utility.bytesToIntL2H(otherFileNum);
                LinkedList<byte[]> otherFiles = new LinkedList<byte[]>();
                int otherFileLen = 0;

                if(otherFileNumLen>0){
                    for(int i=0; i<otherFileNumLen; i++){
                        byte[] fileNameByte = null;
                        byte[] fileType = null;
                        byte[] CID=null;
                        byte[] fileSize = null;
                        byte[] fileData = new byte[0];

                        pos = readName(nameBuf, dis);
                        fileNameByte = new byte[pos];
                        System.arraycopy(nameBuf, 0, fileNameByte, 0, pos);
                        resetNameBuf(nameBuf);
                        DBG.printMemmory("fileNameByte", fileNameByte);

                        fileType = new byte[4];
                        dis.read(fileType,0,fileType.length);
                        int type = Utility.bytesToIntL2H(fileType);

                        // Only app (10) and dynamic-library (12) entries have a 4-byte CID between
                        // type and size. Reading it for any other type would shift every later
                        // field.
                        if(type==TASK_APP_FILE || type==TASK_DYNAMIC_LIB_FILE){//10 12
                            CID = new byte[4];
                            dis.read(CID,0,CID.length);
                            DBG.printMemmory("CID", CID);
                        }

                        fileSize = new byte[4];
                        dis.read(fileSize,0,fileSize.length);

                        int size = Utility.bytesToIntL2H(fileSize);
                        DBG.printMemmory("fileSize", fileSize);

                        if(size>0){
                            fileData = new byte[size];
                            dis.read(fileData,0,size);
                        }

                        // tmp stays null for any other type. Those entries skip signing and keep
                        // fileData as read.
                        byte[] tmp =null;

                        ////////////////Sign process starts.////////////////

                        if(type==TASK_APP_FILE || type==TASK_DYNAMIC_LIB_FILE){

                            // Very important, cut the tail, and than calculate the SHA256.
                            byte[] verUMS =Utility.getVersion(fileData);
                            DBG.printMemmory("verUMS", verUMS);
                            tmp = Utility.cutFileTailInfo(fileData);
                            String desc = "To sign APP of ExamplePay";

                            // The description differs by type, but the rest of the signing steps
                            // match the library section.
                            if(type==TASK_DYNAMIC_LIB_FILE)
                                desc="To sign dynamic lib of ExamplePay";

                            byte[] descUMS = desc.getBytes();
                            DBG.printMemmory("descUMS", descUMS);

                            // Unlike the library section, the entry's own type code goes into the
                            // sign tail.
                            byte[] sigTail = Utility.getSignedTailContent(type, fileNameByte, verUMS, descUMS);
                            byte[] toHashData =new byte[tmp.length+sigTail.length];
                            System.arraycopy(tmp, 0, toHashData, 0, tmp.length);
                            System.arraycopy(sigTail, 0, toHashData, tmp.length, sigTail.length);
                            byte[] hash = Utility.calcSHA256(toHashData);

                            byte[] toSignData =new byte[256];

                            int cur =0;
                            toSignData[cur ++] =0x6a;
                            toSignData[cur ++] =0x1;

                            byte[] signedDate = Utility.getCurrentSecond();
                            Utility.reverseArray(signedDate);
                            System.arraycopy(signedDate, 0, toSignData, cur, 4);
                            cur +=4;

                            byte[] machineId ={0x38,0x32,0x31,0x30,0x36,0x38,0x36,0x38};
                            System.arraycopy(machineId, 0, toSignData, cur, 8);
                            cur+=8;

                            System.arraycopy(hash, 0, toSignData, cur, hash.length);// hash is 32 bytes.
                            cur +=hash.length;

                            byte[] randomData =new byte[256-2-4-8-32-1];
                            new Random().nextBytes(randomData);//To generate the filler data.
                            System.arraycopy(randomData, 0, toSignData, cur, randomData.length);
                            cur +=randomData.length;

                            toSignData[cur ++] =(byte)0xbc;

                            RSAPrivateKey privateKey = Utility.getRSAPrivateKeyEncrypted(pkFilePath);
                            byte[] signedData =Utility.encrypt(privateKey, toSignData);

                            if(signedData==null){
                                retCode="1";
                                retMsg="Encrypt error!";
                                return new String[]{retCode,retMsg};
                            }
                            // Replace with signed data.
                            fileData = new byte[tmp.length+signedData.length+sigTail.length];
                            System.arraycopy(tmp, 0, fileData, 0, tmp.length);
                            System.arraycopy(signedData, 0, fileData, tmp.length, signedData.length);
                            System.arraycopy(sigTail, 0, fileData, tmp.length+signedData.length, sigTail.length);
                        }

                        // The size is regenerated for every entry, signed or not, from the current
                        // fileData length.
                        fileSize= Utility.int2ByteArr(fileData.length);
                        Utility.reverseArray(fileSize);

                        // Entry layout: name, type, CID only for types 10 and 12, size, then data.
                        // cidLen keeps the size and data offsets right when the CID is absent.
                        byte[] otherFile = new byte[fileNameByte.length + fileType.length + (CID==null?0:CID.length) + fileSize.length + fileData.length];
                        System.arraycopy(fileNameByte, 0, otherFile, 0, fileNameByte.length);
                        System.arraycopy(fileType, 0, otherFile, fileNameByte.length, fileType.length);

                        int cidLen=0;
                        if(CID!=null){
                            cidLen = CID.length;
                            System.arraycopy(CID, 0, otherFile, (fileNameByte.length+fileType.length), cidLen);
                        }

                        System.arraycopy(fileSize, 0, otherFile, (fileNameByte.length+fileType.length+cidLen), fileSize.length);
                        System.arraycopy(fileData, 0, otherFile, (fileNameByte.length+fileType.length+cidLen+fileSize.length), fileData.length);

                        otherFiles.add(otherFile);
                        otherFileLen += otherFile.length;

                    }//for
                }

                ////////////////////////////////////////////////

                int pkgSize = pkgTag.length + pkgFileSize.length + item.length
                        + 2 + reserved.length + checkHash.length
                        + firmwareName.length + firmwareSize.length
                        + (firmwareData!=null?firmwareData.length:0)
                        + (logoName!=null?logoName.length:0)
                        + (logoSize!=null?logoSize.length:0)
                        + (logoData!=null?logoData.length:0)
                        + UID.length + clearDataTag.length
                        + curDirLibNum.length + curLibLen
                        + curFontNum.length + curFontLen
                        + desktopNum.length + desktopLen
                        + otherFileNum.length + otherFileLen;

                // pkgSize must equal the number of bytes written through seq below. Otherwise
                // arraycopy overruns the buffer or leaves trailing zeros.
                byte[] targetPkg = new byte[pkgSize];
                int seq =0;

                System.arraycopy(pkgTag, 0, targetPkg, seq, pkgTag.length);
                seq +=pkgTag.length;

                // The size field holds the full output length, header included. It is written
                // before hashing, so the hash covers it.
                pkgFileSize= Utility.int2ByteArr(pkgSize);
                Utility.reverseArray(pkgFileSize);
                System.arraycopy(pkgFileSize, 0, targetPkg, seq, pkgFileSize.length);
                seq +=pkgFileSize.length;

                System.arraycopy(item, 0, targetPkg, seq, item.length);
                seq +=item.length;

                System.arraycopy(formatVer, 0, targetPkg, seq, 2);
                seq +=2;

                System.arraycopy(reserved, 0, targetPkg, seq, reserved.length);
                seq +=reserved.length;

                // The check-hash field is written as 32 zero bytes first, so the hash below is
                // computed with that field zeroed. The real hash then overwrites those bytes in
                // place.
                checkHash = new byte[32];
                System.arraycopy(checkHash, 0, targetPkg, seq, checkHash.length);
                seq +=checkHash.length;

                System.arraycopy(firmwareName, 0, targetPkg, seq, firmwareName.length);
                seq +=firmwareName.length;

                System.arraycopy(firmwareSize, 0, targetPkg, seq, firmwareSize.length);
                seq +=firmwareSize.length;

                if(firmwareData!=null){
                    System.arraycopy(firmwareData, 0, targetPkg, seq, firmwareData.length);
                    seq +=firmwareData.length;
                }

                if(logoName!=null){
                    System.arraycopy(logoName, 0, targetPkg, seq, logoName.length);
                    seq +=logoName.length;
                }

                if(logoSize!=null){
                    System.arraycopy(logoSize, 0, targetPkg, seq, logoSize.length);
                    seq +=logoSize.length;
                }

                if(logoData!=null){
                    System.arraycopy(logoData, 0, targetPkg, seq, logoData.length);
                    seq +=logoData.length;
                }

                System.arraycopy(UID, 0, targetPkg, seq, UID.length);
                seq +=UID.length;

                System.arraycopy(clearDataTag, 0, targetPkg, seq, clearDataTag.length);
                seq +=clearDataTag.length;

                System.arraycopy(curDirLibNum, 0, targetPkg, seq, curDirLibNum.length);
                seq +=curDirLibNum.length;

                // The write loops reuse the counts read from the input, which equal the number of
                // entries added to each list.
                for(int k=0; k<curDirLibNumLen; k++){
                    byte[] lib = curLibs.get(k);
                    System.arraycopy(lib, 0, targetPkg, seq, lib.length);
                    seq +=lib.length;
                }

                System.arraycopy(curFontNum, 0, targetPkg, seq, curFontNum.length);
                seq +=curFontNum.length;

                for(int m=0; m<curFontNumLen; m++){
                    byte[] font = curFonts.get(m);
                    System.arraycopy(font, 0, targetPkg, seq, font.length);
                    seq +=font.length;
                }

                System.arraycopy(desktopNum, 0, targetPkg, seq, desktopNum.length);
                seq +=desktopNum.length;

                for(int n=0; n<desktopNumLen; n++){
                    byte[] desktop = desktops.get(n);
                    System.arraycopy(desktop, 0, targetPkg, seq, desktop.length);
                    seq +=desktop.length;
                }

                System.arraycopy(otherFileNum, 0, targetPkg, seq, otherFileNum.length);
                seq +=otherFileNum.length;

                for(int i=0; i<otherFileNumLen; i++){
                    byte[] fileData = otherFiles.get(i);
                    System.arraycopy(fileData, 0, targetPkg, seq, fileData.length);
                    seq +=fileData.length;
                }

                // Check with magic number and calculate the SHA256.
                if(formatVerInt>0){
                    // For a nonzero version, the hash covers the package followed by the two bytes
                    // 0x00 0x01, which are not stored in the file. Version 0 hashes the package
                    // alone. If neither branch applies, the field keeps its zeros.
                    byte[] attach = new byte[]{0x0, 0x01};
                    byte[] toHashData =new byte[targetPkg.length+attach.length];
                    System.arraycopy(targetPkg, 0, toHashData, 0, targetPkg.length);
                    System.arraycopy(attach, 0, toHashData, targetPkg.length, attach.length);
                    checkHash = Utility.calcSHA256(toHashData);
                } else if(formatVerInt==0){
                    checkHash = Utility.calcSHA256(targetPkg);
                }

                // The hash field's offset is tag length + 4 size bytes + 2 item bytes + 2 version
                // bytes + 16 reserved bytes. With the 23-byte tag that is 47.
                System.arraycopy(checkHash, 0, targetPkg, (pkgTag.length+pkgFileSize.length+item.length+2+reserved.length), checkHash.length);

                // The output keeps the input file name. A false result from the write is turned
                // into an exception, so it shares the -3 path.
                if(!Utility.writeOutBinaryFile(targetDir+File.separator+pkgName,targetPkg)){
                    throw new IOException("Cannot write "+targetDir+File.separator+pkgName);
                }
            }catch(Exception e){
                // Any exception in parsing, signing or writing ends up here and returns -3. No
                // output is written unless the write step itself was reached.
                retCode="-3";
                retMsg="To sign pkg file exception!";
                e.printStackTrace();
            }finally{
                // Both streams are closed only when both were created. Errors while closing are
                // printed and leave the return code as it is.
                if(ins!=null && dis!=null){
                    try {
                        ins.close();
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }else{
            retCode="1";
            retMsg=pkFilePath+" is not found!";
        }

        return new String[]{retCode,retMsg};
    }

    /**
     * Reads bytes up to and including a zero byte and stores the non-zero ones from index 0. The
     * returned count includes the terminator, so the caller copies the name plus one trailing zero
     * taken from the cleared buffer. For example, the bytes 'a','p','p',0 give 4. End of stream
     * before a zero byte throws EOFException, and more than 256 non-zero bytes overrun nameBuf.
     */
    private static int readName(byte[] nameBuf, DataInputStream dis) throws IOException {
        int pos =0;
        byte data;

        while((data =dis.readByte()) != 0){
            nameBuf[pos] =data;
            pos ++;
        }
        // This increment counts the terminator, which is never stored, so the byte at pos - 1 must
        // already be zero.
        pos ++;

        return pos;
    }

    /**
     * Zeroes the whole buffer after each name is copied out. The next, possibly shorter, name then
     * ends on a zero byte when readName's count, which includes the terminator, is copied.
     */
    private static void resetNameBuf(byte[] nameBuf){
        int size =nameBuf.length;
        for(int i=0; i<size; i++){
            nameBuf[i] =0;
        }

    }

}
