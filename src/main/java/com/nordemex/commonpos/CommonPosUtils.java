/*
 * Signs files with an RSA private key loaded from pkFilePath, and signImpl picks one of three
 * modes from what it finds in srcDir: a package, which PkgUtil handles; a public-key file; or a
 * set of files controlled by a sign tag. For each signed item it builds a tail block and hashes
 * the content plus the tail with SHA-256. It then wraps the hash in a 256-byte block that starts
 * with 0x6a 0x01 and ends with 0xbc, and encrypts that block with the private key. It writes
 * content, encrypted block and tail, in that order, into targetDir. Results are a two-element
 * array holding a code ("0" success, "1" failure) and a message. sign logs the start and end
 * through PrintToFile, and if an exception is thrown it returns null.
 */
package com.nordemex.commonpos;

import java.io.File;
import java.security.interfaces.RSAPrivateKey;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class CommonPosUtils
{
    /**
     * Name of the signed public-key file written to targetDir; its bytes are also passed to
     * getSignedTailContent when that tail is built.
     */
    private final static String UMS_ASK = "ums_ask.puk";

    /**
     * 签名入口
     * @param pkFilePath 私钥文件
     * @param srcDir 待签名目录
     * @param targetDir 签名后输出目录
     * @return 签名结果
     */
    public static String[] sign(String pkFilePath,String srcDir,String targetDir)
    {
        PrintToFile.print("==========start sign===============");
        // result stays null if signImpl throws, so callers must treat null as a failure separate
        // from a "1" code.
        String result[] =null;
        try
        {
            result = signImpl(pkFilePath,srcDir,targetDir);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PrintToFile.print(PrintToFile.getStackTrace(e));
        }
        PrintToFile.print("==========end sign===============result == null?:"+(result == null));
        return result;
    }

    private static String[] signImpl(String pkFilePath,String srcDir,String targetDir)
    {
        String result[] = null;
        String retCode = "0";
        String retMsg = "Signed successed!";

        // Package mode takes priority: if getPkgName finds a name, the public-key name computed
        // next is ignored.
        boolean pkgMode = Utility.getPkgName(srcDir)!= null;
        String pubKeyName = Utility.getPubKeyName(srcDir);
        if(pkgMode)//pkg包签名
        {
            result = PkgUtil.toSignPkg(pkFilePath, srcDir, targetDir);
        }
        else if(pubKeyName != null)//公钥证书签名
        {
            byte[] pubData = Utility.getPublicKeyData(srcDir,pubKeyName);

            //The file tail
            byte[] ver = {0,0,0};
            // desc, ver and the file name all go into the tail, so they are covered by the hash
            // below.
            byte[] desc = "ChinaUMS".getBytes();
            //签名生成文件尾部
            byte[] sigTail = Utility.getSignedTailContent(5,UMS_ASK.getBytes(), ver, desc);
            //Construct 256 bytes data:
            //0x6a + 0x01 + current seconds (4 bytes) + poscode (8 bytes) + content hash (32 bytes) + random data (209 bytes) + 0xbc
            //pubData + sigTail sha256签名hash内容.
            byte[] toHashData = new byte[pubData.length+sigTail.length];
            // Hash input is the public-key data followed by the tail, so both are bound into the
            // signed block; the encrypted block itself is not part of the hash.
            System.arraycopy(pubData, 0, toHashData, 0, pubData.length);
            System.arraycopy(sigTail, 0, toHashData, pubData.length, sigTail.length);
            //Sha256
            byte hash[] = Utility.calcSHA256(toHashData);
            //Generates 256 bytes data for signing with private key encryption.
            byte[] toSignData = new byte[256];
            // The layout fills exactly 256 bytes (1+1+4+8+32+209+1), so pos ends at 256 only if
            // calcSHA256 returns 32 bytes; a longer hash would push the random-data copy past the
            // end and throw.
            int pos = 0;
            // 0
            toSignData[pos++] = 0x6a;
            //1
            toSignData[pos++] = 0x01;
            //2-5
            byte[] signedDate = Utility.getCurrentSecond();
            // The bytes from getCurrentSecond are reversed in place before copying, and only the
            // first 4 are used, so it must return at least 4 bytes.
            Utility.reverseArray(signedDate);
            System.arraycopy(signedDate, 0, toSignData, pos, 4);
            pos += 4;
            //6-13
            byte[] machineId = {0x38,0x32,0x31,0x30,0x36,0x38,0x36,0x38};
            // The 8 fixed machineId bytes fill offsets 6-13 and are the same in every signed
            // block.
            System.arraycopy(machineId, 0, toSignData, pos, 8);
            pos += 8;
            //14-45
            System.arraycopy(hash, 0, toSignData, pos, hash.length);
            pos += hash.length;
            //46-254
            byte[] randomData = new byte[256-1-1-4-8-32-1];
            // 209 bytes of java.util.Random output pad offsets 46-254 (256-1-1-4-8-32-1 = 209), so
            // signing the same data twice gives different blocks.
            new Random().nextBytes(randomData);
            System.arraycopy(randomData, 0, toSignData, pos, randomData.length);
            pos += randomData.length;
            //255
            toSignData[pos++] = (byte)0xbc;

            RSAPrivateKey privateKey = Utility.getRSAPrivateKeyEncrypted(pkFilePath);
            byte signedData[] = Utility.encrypt(privateKey, toSignData);
            // A null result from encrypt returns at once with code 1, before any file is written.
            if(signedData == null)
            {
                retCode = "1";
                retMsg = "Signed public-key file error !";
                return new String[]{retCode, retMsg};
            }
            //Combine into a signed file
            byte[] outFileData = new byte[pubData.length+signedData.length+sigTail.length];
            pos = 0;
            // Output order is data, encrypted block, tail; if encrypt returns 256 bytes, 300 bytes
            // of key data and a 40-byte tail give a 596-byte file.
            System.arraycopy(pubData, 0, outFileData, pos, pubData.length);
            pos += pubData.length;
            System.arraycopy(signedData, 0, outFileData, pos, signedData.length);
            pos += signedData.length;
            System.arraycopy(sigTail, 0, outFileData, pos, sigTail.length);
            pos += sigTail.length;
            //To write file to disk
            boolean ret = Utility.writeOutBinaryFile(targetDir+ File.separator + UMS_ASK, outFileData);
            // A failed write only sets code 1 and falls through to build the result, unlike the
            // encrypt failure, which returns early.
            if(!ret)
            {
                retCode = "1";
                retMsg = "Save public-key file error!";
            }
            result = new String[]{retCode, retMsg};
        }
        else
        {
            // signTag is read before unzipping: 1 means sign, 0 means copy unchanged, and any
            // other value is reported with the missing-ini message.
            int signTag = Utility.getSignTag(srcDir);
            //Unzip resource.zip，then copy to targetDir
            String name = "resource.zip";
            // A negative code from unZip ends the call before anything is copied or deleted.
            int code = Utility.unZip(srcDir+ File.separator+name);
            if(code < 0)
            {
                return new String[]{"1", "No "+name+" in directory，" +srcDir};
            }
            // zipName is the text before the first dot, "resource", so the unzipped files are read
            // from srcDir/resource.
            String zipName = name.substring(0, name.indexOf("."));
            String resDir = srcDir + File.separator + zipName;

            // Resource files are copied to targetDir whatever the signTag, including the error
            // case, and before any signing starts.
            Utility.copyFiles2Dir(resDir,targetDir);
            if (signTag == 1)//签名
            {
                List<MFile> fileList = Utility.getMFileList(srcDir);
                List<MFile> resList = Utility.getMFileList(resDir);
                if (resList != null && !resList.isEmpty())
                {
                    // Files from srcDir and from the unzipped resource directory are signed as one
                    // list, with srcDir files first.
                    fileList.addAll(resList);
                }
                if(fileList != null && !fileList.isEmpty())
                {
                    // Any failure breaks the loop, so files already written stay in targetDir and
                    // later files are not processed; the last code and message set are returned.
                    for(MFile mFile : fileList)
                    {
                        String filepath = mFile.getFilePath();
                        //Read file data
                        byte[] fileData = Utility.getFileContent(filepath);
                        if(fileData == null)
                        {
                            retCode = "1";
                            retMsg = "Read file error！";
                            break;
                        }
                        // The version is taken from the full file before cutFileTailInfo strips
                        // the old tail, and is then passed into the new tail.
                        byte[] version = Utility.getVersion(fileData);
                        //The file data compute a hash value for signing, we need discard the originally signed data.
                        byte[] data = Utility.cutFileTailInfo(fileData);
                        //The file tail
                        mFile.setUser("User0");
                        // User is always set to "User0"; an existing note is kept, and only a null
                        // note gets the default text.
                        String note = mFile.getNote();
                        if(note == null)
                        {
                            note = "To sign program data of ChinaUMS.";
                        }
                        mFile.setNote(note);
                        //签名生成文件尾部
                        byte[] sigTail = Utility.getSignedTailContent(mFile, version);
                        //Construct 256 bytes data:
                        //0x6a + 0x01 + current seconds (4 bytes) + poscode (8 bytes) + content hash (32 bytes) + random data (209 bytes) + 0xbc
                        //data + sigTail
                        byte[] toHashData = new byte[data.length+sigTail.length];
                        // Same hash rule as the public-key case: the stripped content followed by
                        // the new tail.
                        System.arraycopy(data, 0, toHashData, 0, data.length);
                        System.arraycopy(sigTail, 0, toHashData, data.length, sigTail.length);
                        //Sha256
                        byte hash[] = Utility.calcSHA256(toHashData);
                        //Generates 256 bytes data for signing with private key encryption.
                        byte[] toSignData = new byte[256];
                        int pos = 0;
                        // 0 1byte
                        toSignData[pos++] = 0x6a;
                        //1 1byte
                        toSignData[pos++] = 0x01;
                        //2-5 4byte
                        byte[] signedDate = Utility.getCurrentSecond();
                        Utility.reverseArray(signedDate);
                        System.arraycopy(signedDate, 0, toSignData, pos, 4);
                        pos += 4;
                        //6-13 8byte
                        byte[] machineId = {0x38,0x32,0x31,0x30,0x36,0x38,0x36,0x38};
                        System.arraycopy(machineId, 0, toSignData, pos, 8);
                        pos += 8;
                        //14-45 32byte
                        System.arraycopy(hash, 0, toSignData, pos, hash.length);
                        pos += hash.length;
                        //46-254 209byte
                        byte[] randomData = new byte[256-1-1-4-8-32-1];
                        new Random().nextBytes(randomData);
                        System.arraycopy(randomData, 0, toSignData, pos, randomData.length);
                        pos += randomData.length;
                        //255
                        toSignData[pos++] = (byte)0xbc;

                        // The private key is loaded again for every file in the list.
                        RSAPrivateKey privateKey = Utility.getRSAPrivateKeyEncrypted(pkFilePath);
                        byte[] signedData = Utility.encrypt(privateKey, toSignData);
                        if(signedData == null)
                        {
                            retCode = "1";
                            retMsg = "Encrypt error!";
                            break;
                        }
                        //Combine into a signed file
                        byte[] outFileData = new byte[data.length+signedData.length+sigTail.length];
                        pos = 0;
                        System.arraycopy(data, 0, outFileData, pos, data.length);
                        pos += data.length;
                        System.arraycopy(signedData, 0, outFileData, pos, signedData.length);
                        pos += signedData.length;
                        System.arraycopy(sigTail, 0, outFileData, pos, sigTail.length);
                        pos += sigTail.length;
                        //To write file to disk
                        boolean ret = Utility.writeOutBinaryFile(targetDir+ File.separator+mFile.getFileName(), outFileData);
                        if(!ret)
                        {
                            retCode = "1";
                            retMsg = "Save file error!";
                            break;
                        }
                    }
                }
                else
                {
                    retCode = "1";
                    retMsg = "Failed,no files to be signed!";
                }
            }
            else if(signTag == 0)//无需签名，直接拷贝文件到输出目录
            {
                // Without signing, copyFiles2DirTMS copies from srcDir in addition to the resource
                // copy already made.
                Utility.copyFiles2DirTMS(srcDir, targetDir);
            }
            else//错误
            {
                retCode = "1";
                retMsg = "Failed,no ‘____@UMS_APP_SIGN_CONFIG@____.ini’ in direcotry!";
            }
            // The unzipped resource directory is deleted on every path that reaches here, whether
            // signing succeeded or failed.
            Utility.deleteAll(new File(resDir));
            result = new String[]{retCode, retMsg};
        }
        return result;
    }
}
