/*
 * Provides debug logging. printNormal and printError prefix each message with the current local
 * time and write it to stdout or stderr, and also to PrintToFile because IS_WRITE_FILE is true.
 * printMemmory builds a hex dump on top of printNormal, with one line per 16 bytes showing an
 * 8-digit hex offset, the hex bytes from byteArr2HexStr and a printable-character column. main
 * reads one file and dumps it through printMemmory.
 */
package com.nordemex.commonpos;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DBG {

    /**
     * Both flags are compile-time constants, so the checks on them below always take the same
     * branch.
     */
    public static final boolean DEBUG_ON = true;// 总开关开启
    public static final boolean IS_WRITE_FILE = true;//是否记录日志

    /**
     * Arguments are joined with no separator after a "[time] " prefix.
     */
    public static void printNormal(String...args ){
        StringBuffer buf = new StringBuffer();
        buf.append("[").append(getCurrentDateTime()).append("] ");
        for(String str : args){
            buf.append(str);
        }
        System.out.println(buf.toString());
        if(IS_WRITE_FILE) {
            PrintToFile.print(buf.toString());
        }
    }

    /**
     * Same as printNormal, but it writes to System.err and puts a tab after the timestamp.
     */
    public static void printError(String...args ){
        StringBuffer buf = new StringBuffer();
        buf.append("[").append(getCurrentDateTime()).append("]\t");
        for(String str : args){
            buf.append(str);
        }
        System.err.println(buf.toString());
        if(IS_WRITE_FILE) {
            PrintToFile.print(buf.toString());
        }
    }

    /**
     * Prints a title line with the size, then the dump; null content gives size 0 and one line
     * whose hex part prints as "null".
     */
    public static void printMemmory( String tag, byte[] content){
        if(!DEBUG_ON)
            return;
        int size = 0;
        String strHex = null;
        if (content != null) {
            size = content.length;
            strHex = byteArr2HexStr(content);
        }
        printNormal( "Title: ", tag, ";Size:", size+"");
        // Under 16 bytes the whole array fits on one line at offset 00000000h:, with three spaces
        // for each missing byte to align the character column; for example, 5 bytes get 33 spaces.
        if (size < 0x10) {
            String strPostion = Integer.toHexString(0);
            if (strPostion.length() < 0x8) {
                int cnt = 0x8 - strPostion.length();
                StringBuffer bufTemp = new StringBuffer();
                for (int i = 0; i < cnt; i++) {
                    bufTemp.append("0");
                }
                strPostion = bufTemp.toString() + strPostion;
            }
            strPostion += "h:";
            StringBuffer bufString = new StringBuffer();
            for (int i = 0; i < 0x10 - size; i++) {
                bufString.append("   ");
            }
            if (content != null) {
                for (byte bTemp : content) {
                    // Bytes from 0x20 to 0x7f show as characters and all others as a dot; Java
                    // bytes are signed, so 0x80-0xff are negative and become dots.
                    if (bTemp > 0x1f && bTemp <= 0x7f) {
                        bufString.append((char) bTemp);
                    } else {
                        bufString.append(".");
                    }
                }
            }
            printNormal( strPostion, " ", strHex, " ", bufString.toString());
        } else {
            // Larger arrays are walked 16 bytes at a time, and buf is replaced by a smaller array
            // only for a partial last line; for example, 40 bytes give lines at 0h, 10h and 20h,
            // the last holding 8 bytes.
            int position = 0;
            int surplusSize = size;
            byte[] buf = new byte[0x10];
            while (position < size) {
                if (!DEBUG_ON)
                    return;
                if (surplusSize < 0x10) {
                    buf = new byte[surplusSize];
                    System.arraycopy(content, position, buf, 0, surplusSize);
                } else {
                    System.arraycopy(content, position, buf, 0, 0x10);
                }
                String str = byteArr2HexStr(buf);
                // The offset is hex, left-padded with zeros to 8 digits; for example, 32 becomes
                // 00000020h:.
                String strPostion = Integer.toHexString(position);
                if (strPostion.length() < 0x8) {
                    int cnt = 0x8 - strPostion.length();
                    StringBuffer bufTemp = new StringBuffer();
                    for (int i = 0; i < cnt; i++) {
                        bufTemp.append("0");
                    }
                    strPostion = bufTemp.toString() + strPostion;
                }
                strPostion += "h:";
                StringBuffer bufString = new StringBuffer();
                // A partial last line is padded with three spaces for each missing byte so its
                // character column lines up with the full lines.
                if (buf.length != 0x10) {
                    for (int i = 0; i < 0x10 - buf.length; i++) {
                        bufString.append("   ");
                    }
                    for (byte bTemp : buf) {
                        if (bTemp > 0x1f && bTemp <= 0x7f) {
                            bufString.append((char) bTemp);
                        } else {
                            bufString.append(".");
                        }
                    }
                } else {
                    for (byte bTemp : buf) {
                        // Full 16-byte lines exclude 0x7f, which prints as a dot, while short
                        // lines show it as a character.
                        if (bTemp > 0x1f && bTemp < 0x7f) {
                            bufString.append((char) bTemp);
                        } else {
                            bufString.append(".");
                        }

                    }
                }
                printNormal(strPostion, " ", str, " ", bufString.toString());
                position = position + 0x10;
                surplusSize = surplusSize - 0x10;
            }

        }
    }

    /**
     * Each byte becomes two uppercase hex digits plus a space, masked with 0xff so negative bytes
     * print as 80-FF; for example, {-1, 10} gives "FF 0A ". printMemmory calls it only for
     * non-null content.
     */
    public static String byteArr2HexStr(byte[] arrB) {
        StringBuffer buf = new StringBuffer();
        for (byte bTemp : arrB) {
            String str = Integer.toHexString(bTemp & 0xff);
            if (str.length() < 2) {
                buf.append("0");
            }
            buf.append(str).append(" ");
        }
        return buf.toString().toUpperCase();
    }

    /**
     * A new formatter is created on each call, using the default time zone and locale.
     */
    private static String getCurrentDateTime(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date());
    }

    /**
     * Sizes the buffer from available(), reads the file in a single read call and dumps it; any
     * exception is only printed.
     */
    public static void main(String[] args) {
        try {
            FileInputStream fs = new FileInputStream(new File("D:\\file_card.bin"));
            byte[] buf = new byte[fs.available()];
            fs.read(buf);
            printMemmory("Buf", buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
