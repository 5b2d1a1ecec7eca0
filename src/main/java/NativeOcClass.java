/**
 * Prints the given message to standard output after a fixed run of exclamation marks.
 */
public class NativeOcClass {
  public void action(String message) {
    System.out.println("!!!!!!!!!!!!!!!!!!!!"+message);
  }
}
