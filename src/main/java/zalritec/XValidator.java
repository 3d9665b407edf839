package zalritec;

import java.util.ArrayList;

/**
 * What Runner calls on a validator: check runs every file or URI, and the other two send one
 * document and return the service's response.
 */
public interface XValidator {
    public int check(ArrayList files);

    public String checkByFile(String file);

    public String checkByUri(String uri);
}
