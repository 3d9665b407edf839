/*
 * Sends a local file or an address to a "/check" validator service that answers in JSON, with
 * failures reported as "error: " and the exception. checkByFile reads the file as UTF-8,
 * URL-encodes it into a "fragment=...;output=json" form body and POSTs it; the inherited
 * checkByUri uses the GET template set in the constructor. The JSON reply is returned unparsed, so
 * check in Validator only searches it for the text "error".
 */
package zalritec;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class W3CValidator extends Validator implements XValidator{
    public W3CValidator(String url) {
        this.validatorUrl = url;
        this.validatorCharset = "UTF-8";
        this.validatorPathFile = "%s/check";
        // Parameters are separated by ";" instead of "&", and the encoded address fills the second
        // "%s".
        this.validatorPathUri  = "%s/check?uri=%s;output=json";
        this.validatorBodyFormat = "fragment=%s;output=json";
    }

    @Override
    public String checkByFile(String path) {
        HttpURLConnection connect = null;
        String output = "";
        try {
            String url = String.format(this.validatorPathFile, this.validatorUrl);
            URL urlObj = new URL(url);
            connect = (HttpURLConnection) urlObj.openConnection();
            StringBuilder outputValidator = new StringBuilder();
            StringBuilder fileContent = new StringBuilder();
            String line;
            
            
            // POSTでの送信
            connect.setRequestMethod("POST");
            connect.setReadTimeout(15000);
            connect.setDoOutput(true);
            
            // テキストファイルの読み込み
            File file = new File(path);
            FileInputStream fileInputStream = new FileInputStream(file);
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);
            // Decoding with validatorCharset makes the file be read as UTF-8 whatever the platform
            // default is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    dataInputStream, this.validatorCharset));
            while ((line = reader.readLine()) != null) {
                fileContent.append(line).append("\n");
            }
            fileInputStream.close();
            dataInputStream.close();
            reader.close();
            
            // ファイルをリクエスト
            String encoded = URLEncoder.encode(fileContent.toString(), this.validatorCharset);
            String requestBody = String.format(this.validatorBodyFormat, encoded);
            DataOutputStream writer = new DataOutputStream(connect.getOutputStream());
            // The encoded body holds only ASCII characters, so writeBytes sends each one as a
            // single unchanged byte.
            writer.writeBytes(requestBody);
            writer.flush();
            
            // 結果を受け取る
            reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
            while ((line = reader.readLine()) != null) {
                    outputValidator.append(line).append("\n");
            }

            writer.close();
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
            if (connect != null) {
                connect.disconnect();
            }
            // Returning from finally means every caught failure yields "error: " and the exception.
            return output;
        }
    }
}
