/*
 * Shares the request flow and result check for both validator services: check walks the targets,
 * routes each to checkByUri or checkByFile, prints it, and stops at the first reply containing
 * "error". Subclasses fill the protected URL, charset and template fields in their constructors
 * and supply checkByFile; checkByUri here fills validatorPathUri with the base URL and the encoded
 * address, so those fields must be set before any call.
 */
package zalritec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator implements XValidator{
    protected String validatorUrl;
    protected String validatorCharset;
    protected String validatorPathFile;
    protected String validatorPathUri;
    protected String validatorBodyFormat;

    @Override
    public int check(ArrayList files) {
        int returnCode = 0;
        Pattern pattern;
        Matcher matcher;
        String file, output;
        for (int i = 0, l = files.size(); i < l; i++) {
            file = files.get(i).toString();
            if (Pattern.matches("https?://.*", file)) {
                output = checkByUri(file);
            } else {
                output = checkByFile(file);
            }
            System.out.println(file + ":");
            // Any case-sensitive "error" in the response fails the run, prints that output and
            // stops at that file. A failed request gives an output that starts with "error: ".
            pattern = Pattern.compile("error");
            matcher = pattern.matcher(output);
            if (matcher.find()) {
                returnCode = 1;
                System.out.println(output);
                break;
            }
        }
        // Stays 0 when the list is empty or no reply contains "error".
        return returnCode;
    }

    @Override
    public String checkByFile(String file) {
      // Reached only on a plain Validator; check does not catch this exception, so it ends the
      // run.
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String checkByUri(String uri) {
        HttpURLConnection connect = null;
        String output = "";
        try {
            StringBuilder outputValidator = new StringBuilder();
            String encodeUri = URLEncoder.encode(uri, this.validatorCharset);
            String url = String.format(this.validatorPathUri, this.validatorUrl, encodeUri);
            URL urlObj = new URL(url);
            connect = (HttpURLConnection)urlObj.openConnection();
            connect.setRequestMethod("GET");
            connect.setReadTimeout(15000);
            connect.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                    outputValidator.append(line).append("\n");
            }
            reader.close();
            output = outputValidator.toString();
        } catch (ProtocolException ex) {
            Logger.getLogger(NuValidator.class.getName()).log(Level.SEVERE, null, ex);
            output = "error: " + ex;
        } catch (MalformedURLException ex) {
            Logger.getLogger(NuValidator.class.getName()).log(Level.SEVERE, null, ex);
            output = "error: " + ex;
        } catch (IOException ex) {
            Logger.getLogger(NuValidator.class.getName()).log(Level.SEVERE, null, ex);
            output = "error: " + ex;
        } finally {
            if (connect != null){
                connect.disconnect();
            }
            // Returning from finally gives "error: " and the exception for every caught failure.
            return output;
        }
    }
}
