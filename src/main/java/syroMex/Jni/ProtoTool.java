package syroMex.Jni;

/**
 * ProtoTool
 * Wrapper JNI per i metodi nativi della libreria "Encrypt".
 */
public class ProtoTool {
    private static final String LIBRERIA = "Encrypt";
    
    public static String errore = "";
    
    public static boolean pronto() {
        try {
            System.loadLibrary(LIBRERIA);
            // Clears the message left by an earlier failed call.
            errore = "";
            return true;
        } catch (Throwable t) {
            // Throwable is caught so a missing library (UnsatisfiedLinkError) returns false, with
            // its reason kept in errore.
            errore = t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }
    
    // Metodi nativi: i nomi devono restare quelli esportati dalla libreria
    public native int bbb(int ad, String key, long aes64, int len);
    public native int aaa(String pass, byte[] wheel);
}
