package com.nordemex.commonpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonPosUtilsTest {

    private static final String CONFIG = "____@UMS_APP_SIGN_CONFIG@____.ini";
    private static final String NOTE = "To sign program data of ChinaUMS.";
    private static final byte[] OLD_VER = {1, 2, 3};

    private static KeyPair keys;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String key;
    private long start;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
    }

    private File dir(String name) throws Exception {
        File dir = new File(tmp.getRoot(), name);
        dir.mkdirs();
        return dir;
    }

    private String[] sign(File src, File target) throws Exception {
        if (key == null) {
            File pem = tmp.newFile("key.pem");
            Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n").getBytes());
            key = pem.getPath();
        }
        start = System.currentTimeMillis() / 1000;
        return CommonPosUtils.sign(key, src.getPath(), target.getPath());
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** The tail as the format lays it out, every number 4 bytes low byte first. */
    private static byte[] tail(int type, byte[] name, byte[] ver, String user, String desc) {
        byte[] body = cat("VER-UMS".getBytes(), ver, le(type), le(name.length), name,
                le(user.length()), user.getBytes(), le(desc.length()), desc.getBytes());
        return cat(body, le(body.length + 4));
    }

    /** Data signed earlier: body, a 256-byte block and a tail carrying OLD_VER. */
    private static byte[] presigned(byte[] body) {
        return cat(body, new byte[256], tail(13, "old".getBytes(), OLD_VER, "", "old"));
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(cat(parts));
    }

    /** Checks that signed is body + a block that opens to 6a 01 time id hash filler bc + tail. */
    private void checkSigned(byte[] signed, byte[] body, byte[] tail) throws Exception {
        assertEquals(body.length + 256 + tail.length, signed.length);
        assertArrayEquals(body, Arrays.copyOf(signed, body.length));
        assertArrayEquals(tail, Arrays.copyOfRange(signed, signed.length - tail.length, signed.length));
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        byte[] block = Arrays.copyOfRange(signed, body.length, body.length + 256);
        byte[] open = new BigInteger(1, block).modPow(pub.getPublicExponent(), pub.getModulus()).toByteArray();
        assertEquals(256, open.length);
        assertEquals(0x6a, open[0]);
        assertEquals(0x01, open[1]);
        long time = Utility.bytesToIntL2H(Arrays.copyOfRange(open, 2, 6));
        assertTrue(time >= start && time <= System.currentTimeMillis() / 1000);
        assertArrayEquals("82106868".getBytes(), Arrays.copyOfRange(open, 6, 14));
        assertArrayEquals(sha256(body, tail), Arrays.copyOfRange(open, 14, 46));
        assertEquals((byte) 0xbc, open[255]);
    }

    // ---------------------------------------------------------------- package

    private static byte[] name(String name) {
        return cat(name.getBytes(), new byte[1]);
    }

    private static byte[] entry(byte[] data) {
        return cat(le(data.length), data);
    }

    private static final byte[] LIB = presigned("lib body".getBytes());
    private static final byte[] FONT = "font".getBytes();
    private static final byte[] DESKTOP = "desktop".getBytes();
    private static final byte[] APP = "app body".getBytes();
    private static final byte[] DYN = "dynamic lib".getBytes();
    private static final byte[] DATA = "data".getBytes();

    /** A package: firmware, a logo when ver > 0, one lib, font, desktop entry, and types 10, 12, 13, 13 empty. */
    private static byte[] pkg(int ver) {
        return cat("NEWPOS_DOWNLOAD_PACKAGE".getBytes(), le(0), new byte[]{1, 0}, new byte[]{(byte) ver, 0},
                new byte[16], new byte[32], name("fw"), entry("firmware".getBytes()),
                ver > 0 ? cat(name("logo"), entry("logo".getBytes())) : new byte[0],
                new byte[]{9, 9, 9, 9}, new byte[]{1},
                le(1), name("libA"), le(3), entry(LIB), le(1), name("font"), entry(FONT),
                le(1), name("desk"), entry(DESKTOP),
                le(4), name("app"), le(10), le(7), entry(APP), name("dyn"), le(12), le(8), entry(DYN),
                name("dat"), le(13), entry(DATA), name("nil"), le(13), entry(new byte[0]));
    }

    private static byte[] next(ByteBuffer in, int len) {
        byte[] b = new byte[len];
        in.get(b);
        return b;
    }

    private static void expectName(ByteBuffer in, String name) {
        assertArrayEquals(name(name), next(in, name.length() + 1));
    }

    private void checkPackage(File signed, int ver) throws Exception {
        byte[] out = Files.readAllBytes(signed.toPath());
        ByteBuffer in = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        in.position(23);
        assertEquals(out.length, in.getInt());
        byte[] zeroed = out.clone();
        Arrays.fill(zeroed, 47, 79, (byte) 0);
        byte[] hash = ver > 0 ? sha256(zeroed, new byte[]{0, 1}) : sha256(zeroed);
        assertArrayEquals(hash, Arrays.copyOfRange(out, 47, 79));

        in.position(79);
        expectName(in, "fw");
        next(in, in.getInt());
        if (ver > 0) {
            expectName(in, "logo");
            next(in, in.getInt());
        }
        next(in, 5);
        assertEquals(1, in.getInt());
        expectName(in, "libA");
        assertEquals(3, in.getInt());
        checkSigned(next(in, in.getInt()), "lib body".getBytes(),
                tail(12, name("libA"), OLD_VER, "", "To sign LIB of ExamplePay."));
        assertEquals(1, in.getInt());
        expectName(in, "font");
        assertArrayEquals(FONT, next(in, in.getInt()));
        assertEquals(1, in.getInt());
        expectName(in, "desk");
        assertArrayEquals(DESKTOP, next(in, in.getInt()));
        assertEquals(4, in.getInt());
        expectName(in, "app");
        assertEquals(10, in.getInt());
        assertEquals(7, in.getInt());
        checkSigned(next(in, in.getInt()), APP, tail(10, name("app"), new byte[3], "", "To sign APP of ExamplePay"));
        expectName(in, "dyn");
        assertEquals(12, in.getInt());
        assertEquals(8, in.getInt());
        checkSigned(next(in, in.getInt()), DYN,
                tail(12, name("dyn"), new byte[3], "", "To sign dynamic lib of ExamplePay"));
        expectName(in, "dat");
        assertEquals(13, in.getInt());
        assertArrayEquals(DATA, next(in, in.getInt()));
        expectName(in, "nil");
        assertEquals(13, in.getInt());
        assertEquals(0, in.getInt());
        assertFalse(in.hasRemaining());
    }

    @Test
    public void signsPackage() throws Exception {
        File src = dir("src");
        File out = dir("out");
        Files.write(new File(src, "app.pkg").toPath(), pkg(1));
        Files.write(new File(src, "a.puk").toPath(), "public key".getBytes());

        assertArrayEquals(new String[]{"0", "Signed successed!"}, sign(src, out));
        checkPackage(new File(out, "app.pkg"), 1);
        assertFalse(new File(out, "ums_ask.puk").exists());

        // Signing the signed package again replaces the signatures instead of stacking them.
        File again = dir("again");
        assertArrayEquals(new String[]{"0", "Signed successed!"}, sign(out, again));
        checkPackage(new File(again, "app.pkg"), 1);
        assertEquals(new File(out, "app.pkg").length(), new File(again, "app.pkg").length());
    }

    @Test
    public void signsVersion0Package() throws Exception {
        File src = dir("src");
        File out = dir("out");
        Files.write(new File(src, "v0.pkg").toPath(), pkg(0));

        assertArrayEquals(new String[]{"0", "Signed successed!"}, sign(src, out));
        checkPackage(new File(out, "v0.pkg"), 0);

        // A target that can't be written is a failure, not a success.
        File blocked = tmp.newFile("blocked");
        assertArrayEquals(new String[]{"-3", "To sign pkg file exception!"}, sign(src, blocked));
    }

    // ---------------------------------------------------------------- public-key file

    @Test
    public void signsPublicKeyFile() throws Exception {
        File src = dir("src");
        File out = dir("out");
        byte[] puk = "public key data".getBytes();
        Files.write(new File(src, "key.puk").toPath(), puk);

        assertArrayEquals(new String[]{"0", "Signed successed!"}, sign(src, out));
        checkSigned(Files.readAllBytes(new File(out, "ums_ask.puk").toPath()), puk,
                tail(5, "ums_ask.puk".getBytes(), new byte[3], "", "ChinaUMS"));

        File none = new File(tmp.getRoot(), "none");
        assertArrayEquals(new String[]{"1", "Signed public-key file error !"},
                CommonPosUtils.sign(new File(tmp.getRoot(), "missing.pem").getPath(), src.getPath(), none.getPath()));
        assertFalse(none.exists());
    }

    // ---------------------------------------------------------------- resource folder

    private static final byte[] PROG1 = "program one".getBytes();
    private static final byte[] PROG2 = "program two".getBytes();
    private static final byte[] RES1 = "resource one".getBytes();
    private static final byte[] RES2 = "resource two".getBytes();

    /** A resource folder: two program files (the second signed before), resource.zip and the config. */
    private File resourceDir(String config) throws Exception {
        File src = dir("src");
        Files.write(new File(src, "prog1").toPath(), PROG1);
        Files.write(new File(src, "prog2").toPath(), presigned(PROG2));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(src, "resource.zip")))) {
            zip.putNextEntry(new ZipEntry("res1"));
            zip.write(RES1);
            zip.putNextEntry(new ZipEntry("res2"));
            zip.write(RES2);
        }
        if (config != null) {
            Files.write(new File(src, CONFIG).toPath(), config.getBytes());
        }
        return src;
    }

    private static byte[] read(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void signsResourceFolder() throws Exception {
        File src = resourceDir("SIGN=1\n");
        File out = dir("out");

        assertArrayEquals(new String[]{"0", "Signed successed!"}, sign(src, out));
        assertEquals(4, out.list().length);
        checkSigned(read(out, "prog1"), PROG1, tail(13, "prog1".getBytes(), new byte[3], "User0", NOTE));
        checkSigned(read(out, "prog2"), PROG2, tail(13, "prog2".getBytes(), OLD_VER, "User0", NOTE));
        checkSigned(read(out, "res1"), RES1, tail(13, "res1".getBytes(), new byte[3], "User0", NOTE));
        checkSigned(read(out, "res2"), RES2, tail(13, "res2".getBytes(), new byte[3], "User0", NOTE));
        assertFalse(new File(src, "resource").exists());
    }

    @Test
    public void copiesResourceFolder() throws Exception {
        File src = resourceDir("SIGN=0\n");
        File out = dir("out");

        assertArrayEquals(new String[]{"0", "Signed successed!"}, sign(src, out));
        assertEquals(4, out.list().length);
        assertArrayEquals(PROG1, read(out, "prog1"));
        assertArrayEquals(presigned(PROG2), read(out, "prog2"));
        assertArrayEquals(RES1, read(out, "res1"));
        assertArrayEquals(RES2, read(out, "res2"));
        assertFalse(new File(src, "resource").exists());
    }

    @Test
    public void resourceFolderErrors() throws Exception {
        File src = resourceDir(null);
        File out = dir("out");
        assertArrayEquals(new String[]{"1", "Failed,no ‘____@UMS_APP_SIGN_CONFIG@____.ini’ in direcotry!"},
                sign(src, out));
        assertArrayEquals(RES1, read(out, "res1"));
        assertFalse(new File(out, "prog1").exists());

        new File(src, "resource.zip").delete();
        assertArrayEquals(new String[]{"1", "No resource.zip in directory，" + src.getPath()}, sign(src, out));
    }
}
