import com.nordemex.commonpos.CommonPosUtils;

/**
 * Signs a folder with the library and prints the returned code and message.
 * Usage: java -cp "target/classes:target/lib/*" example/SignExample.java key.pem srcDir targetDir
 */
public class SignExample {
    public static void main(String[] args) {
        String[] result = CommonPosUtils.sign(args[0], args[1], args[2]);
        System.out.println(result == null ? "null: see sign.log" : result[0] + " " + result[1]);
    }
}
