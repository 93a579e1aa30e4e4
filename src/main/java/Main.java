/**
 * Prints a fixed greeting to standard output and then returns.
 */
public class Main {
    public static void main(String[] args) {
        System.out.println("Hello World!");
    }
}
