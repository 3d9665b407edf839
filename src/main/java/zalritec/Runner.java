/*
 * Picks a validator from the arguments, runs it over the listed targets and exits with 0 if all
 * pass, 1 otherwise.
 */
package zalritec;

import java.util.ArrayList;

public class Runner {
    public static void main(String[] args) {
        ArrayList files = new ArrayList();
        boolean w3c = false;
        boolean help = false;
        // Index 0 must hold the base URL; "--w3c" may appear anywhere after it.
        for (int  i = 1; i < args.length; i++) {
            if (args[i].equals("--w3c")) {
                w3c = true;
            } else {
                files.add(args[i]);
            }
        }
        int returnCode = 0;
        XValidator validator;
        if (w3c) {
            validator = new W3CValidator(args[0]);
        } else {
            validator = new NuValidator(args[0]);
        }
        returnCode = validator.check(files);
        System.exit(returnCode);
    }
}
