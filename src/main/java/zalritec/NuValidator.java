/*
 * Posts the text of a local file to a validator service at a configured base URL and returns the
 * service's plain-text reply, or "error: " and the exception when any step fails. The constructor
 * fills the templates inherited from Validator, so the inherited checkByUri also uses this
 * service's "?out=text&doc=" form for remote addresses. checkByFile opens the connection, reads
 * the whole file, sends it as the body and then reads every reply line, disconnecting in the
 * finally block whether or not a step failed.
 */
package zalritec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NuValidator extends Validator implements XValidator{
    
    public NuValidator (String url) {
        this.validatorUrl = url;
        this.validatorCharset = "UTF-8";
        this.validatorPathFile = "%s/?out=text";
        this.validatorPathUri  = "%s/?out=text&doc=%s";
    }
    
    @Override
    public String checkByFile(String path) {
        HttpURLConnection connect = null;
        String output = "";
        try {
            String url = String.format(this.validatorPathFile, this.validatorUrl);
            URL urlObj = new URL(url);
            connect = (HttpURLConnection)urlObj.openConnection();
            StringBuilder outputValidator = new StringBuilder();
            StringBuilder fileContent = new StringBuilder();
            
            
            // POSTでの送信
            connect.setRequestMethod("POST");
            // After 15000 ms without response data the read fails with an IOException, and the
            // method returns "error: " and that exception.
            connect.setReadTimeout(15000);
            // Output must be enabled before getOutputStream is called below, which makes the
            // request carry a body.
            connect.setDoOutput(true);
            
            // テキストファイルの読み込み
            FileInputStream fileInputStream = new FileInputStream(path);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
            
            // Each line gets a "\n" appended, so "a\r\nb" becomes "a\nb\n" and an empty file gives
            // an empty body.
            while (dataInputStream.available() != 0) {
               String bufStr = dataInputStream.readLine();
               fileContent.append(bufStr).append("\n");
            }
            fileInputStream.close();
            bufferedInputStream.close();
            dataInputStream.close();
            
            // Content-Typeの設定
            connect.setRequestProperty("Content-Type", "text/html; charset="+this.validatorCharset);
            
            // ファイルをリクエスト
            String requestBody = fileContent.toString();
            // The request method and headers are set before this call because opening the output
            // stream starts the request.
            DataOutputStream writer = new DataOutputStream(connect.getOutputStream());
            writer.writeBytes(requestBody);
            writer.flush();
            
            // 結果を受け取る
            BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));

            String line = null;
            // getInputStream throws an IOException on an HTTP error status, so a rejected request
            // also ends as "error: " output.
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
            // Returning from finally means any caught failure reaches the caller as "error: " and
            // the exception.
            return output;
        }
    }
}
