// Runs one of Gerrit's programs (Init, Daemon) from the jars on the classpath:
// java -cp ... start/Gerrit.java NAME ARGS...
import com.google.gerrit.pgm.util.AbstractProgram;
import java.util.Arrays;

public class Gerrit {

    public static void main(String[] args) throws Exception {
        AbstractProgram program = (AbstractProgram) Class.forName("com.google.gerrit.pgm." + args[0]).getDeclaredConstructor().newInstance();
        System.exit(program.main(Arrays.copyOfRange(args, 1, args.length)));
    }
}
