package com.nordemex.commonpos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Static helpers of the signers: byte order, hashing, the RSA key and block, the signed tail, and
 * the files of the source and target directories.
 */
public final class Utility {

    /** Config file of a resource directory; its line SIGN=1 or SIGN=0 says whether to sign. */
    private static final String SIGN_CONFIG = "____@UMS_APP_SIGN_CONFIG@____.ini";
    private static final String RESOURCE_ZIP = "resource.zip";

    /** The encrypted block that stands between a signed file's body and its tail. */
    private static final int SIGN_LEN = 256;
    /** The shortest tail: VER-UMS, version, type, three empty fields and the tail length. */
    private static final int MIN_TAIL_LEN = 7 + 3 + 4 + 4 + 4 + 4 + 4;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * The int held in b, low byte first; a shorter b gives the value of the bytes it has.
     */
    public static int bytesToIntL2H(byte[] b) {
        int value = 0;
        for (int i = Math.min(b.length, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (b[i] & 0xff);
        }
        return value;
    }

    /**
     * 4 bytes, high byte first.
     */
    public static byte[] int2ByteArr(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static void reverseArray(byte[] a) {
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            byte tmp = a[i];
            a[i] = a[j];
            a[j] = tmp;
        }
    }

    /**
     * The current Unix time in seconds, high byte first.
     */
    public static byte[] getCurrentSecond() {
        return int2ByteArr((int) (System.currentTimeMillis() / 1000));
    }

    public static byte[] calcSHA256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the RSA private key from a PKCS#8 PEM file; null, with the cause logged, when the file
     * is missing or holds no such key.
     */
    public static RSAPrivateKey getRSAPrivateKeyEncrypted(String path) {
        try {
            String pem = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.US_ASCII);
            String base64 = pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64));
            return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (Exception e) {
            DBG.printError("Read private key error, ", path, ": ", e.toString());
            return null;
        }
    }

    /**
     * The raw RSA private-key operation on the block, with no padding; null when the key is null
     * or the operation fails (a key under 2048 bits is too short for the 256-byte block).
     */
    public static byte[] encrypt(RSAPrivateKey key, byte[] data) {
        if (key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/NONE/NoPadding", BC);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            DBG.printError("Encrypt error: ", e.toString());
            return null;
        }
    }

    /**
     * The tail that follows the signature, every number 4 bytes low byte first: VER-UMS | version
     * (3 bytes) | type | name length, name | user length, user (empty) | desc length, desc | the
     * whole tail's length.
     */
    public static byte[] getSignedTailContent(int type, byte[] name, byte[] version, byte[] desc) {
        return getSignedTailContent(type, name, version, new byte[0], desc);
    }

    /**
     * The tail of a resource file: its name, its user and its note as the description.
     */
    public static byte[] getSignedTailContent(MFile f, byte[] version) {
        return getSignedTailContent(PkgUtil.TASK_DATA_FILE, f.getFileName().getBytes(), version,
                f.getUser().getBytes(), f.getNote().getBytes());
    }

    private static byte[] getSignedTailContent(int type, byte[] name, byte[] version, byte[] user, byte[] desc) {
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        tail.writeBytes(PkgUtil.VER_UMS);
        tail.write(version, 0, 3);
        tail.writeBytes(int2ByteArrL2H(type));
        for (byte[] field : new byte[][]{name, user, desc}) {
            tail.writeBytes(int2ByteArrL2H(field.length));
            tail.writeBytes(field);
        }
        tail.writeBytes(int2ByteArrL2H(tail.size() + 4));
        return tail.toByteArray();
    }

    private static byte[] int2ByteArrL2H(int v) {
        byte[] b = int2ByteArr(v);
        reverseArray(b);
        return b;
    }

    /**
     * The length of the tail that data ends in after a 256-byte signature; -1 when it has none.
     */
    private static int getTailLength(byte[] data) {
        if (data.length < SIGN_LEN + MIN_TAIL_LEN) {
            return -1;
        }
        int len = bytesToIntL2H(Arrays.copyOfRange(data, data.length - 4, data.length));
        if (len < MIN_TAIL_LEN || len > data.length - SIGN_LEN) {
            return -1;
        }
        int start = data.length - len;
        byte[] tag = Arrays.copyOfRange(data, start, start + PkgUtil.VER_UMS.length);
        return Arrays.equals(tag, PkgUtil.VER_UMS) ? len : -1;
    }

    /**
     * The 3-byte version of a signed data's tail; {0,0,0} when data is not signed.
     */
    public static byte[] getVersion(byte[] data) {
        int len = getTailLength(data);
        if (len < 0) {
            return new byte[3];
        }
        int start = data.length - len + PkgUtil.VER_UMS.length;
        return Arrays.copyOfRange(data, start, start + 3);
    }

    /**
     * Data without an earlier signature and tail; unchanged when it has none.
     */
    public static byte[] cutFileTailInfo(byte[] data) {
        int len = getTailLength(data);
        return len < 0 ? data : Arrays.copyOf(data, data.length - len - SIGN_LEN);
    }

    /**
     * Writes the file, creating missing directories; false on failure.
     */
    public static boolean writeOutBinaryFile(String path, byte[] data) {
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            DBG.printError("Write file error, ", path, ": ", e.toString());
            return false;
        }
    }

    public static String getPkgName(String dir) {
        return getFirstFileName(dir, ".pkg");
    }

    public static String getPubKeyName(String dir) {
        return getFirstFileName(dir, ".puk");
    }

    public static byte[] getPublicKeyData(String dir, String name) {
        return getFileContent(dir + File.separator + name);
    }

    /**
     * The name of the first file in dir, by name, that ends in suffix; null when there is none.
     */
    private static String getFirstFileName(String dir, String suffix) {
        for (File f : listFiles(dir)) {
            if (f.isFile() && f.getName().endsWith(suffix)) {
                return f.getName();
            }
        }
        return null;
    }

    /**
     * What dir holds, by name; empty when dir can't be listed.
     */
    private static File[] listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * The value of SIGN in dir's config file; -1 when the file or the value is missing.
     */
    public static int getSignTag(String dir) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, SIGN_CONFIG))) {
            props.load(in);
            String sign = props.getProperty("SIGN");
            return sign == null ? -1 : Integer.parseInt(sign.trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Extracts the zip into a directory beside it named after the zip's name up to its first dot.
     * @return the number of files extracted; -1 when the zip is missing or can't be read.
     */
    public static int unZip(String zipPath) {
        File zip = new File(zipPath);
        String name = zip.getName();
        File outDir = new File(zip.getParentFile(), name.substring(0, name.indexOf(".")));
        int count = 0;
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                File out = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                count++;
            }
        } catch (IOException e) {
            DBG.printError("Unzip error, ", zipPath, ": ", e.toString());
            return -1;
        }
        return count;
    }

    /**
     * Copies everything in fromDir into toDir, creating it.
     */
    public static void copyFiles2Dir(String fromDir, String toDir) {
        new File(toDir).mkdirs();
        for (File f : listFiles(fromDir)) {
            String to = toDir + File.separator + f.getName();
            if (f.isDirectory()) {
                copyFiles2Dir(f.getPath(), to);
            } else {
                copyFile(f.getPath(), to);
            }
        }
    }

    /**
     * Copies unchanged the files that getMFileList(srcDir) lists.
     */
    public static void copyFiles2DirTMS(String srcDir, String toDir) {
        new File(toDir).mkdirs();
        for (MFile f : getMFileList(srcDir)) {
            copyFile(f.getFilePath(), toDir + File.separator + f.getFileName());
        }
    }

    private static void copyFile(String from, String to) {
        try {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An MFile for each file directly in dir, by name, leaving out resource.zip and the config
     * file.
     */
    public static List<MFile> getMFileList(String dir) {
        List<MFile> list = new ArrayList<MFile>();
        for (File f : listFiles(dir)) {
            String name = f.getName();
            if (f.isFile() && !name.equals(RESOURCE_ZIP) && !name.equals(SIGN_CONFIG)) {
                MFile mFile = new MFile();
                mFile.setFilePath(f.getPath());
                mFile.setFileName(name);
                list.add(mFile);
            }
        }
        return list;
    }

    /**
     * The file's bytes; null when it can't be read.
     */
    public static byte[] getFileContent(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            DBG.printError("Read file error, ", path, ": ", e.toString());
            return null;
        }
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        f.delete();
    }
}
