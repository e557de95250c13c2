/*
 * Stand-in for the platform's algorithm (OCR) server. The bank card algorithm "OPM-BankCard" hands
 * the decoded image to Debian's tesseract and reads the card number, 13 to 19 digits in groups,
 * from its text. It answers the server's JSON: errorCode (0 when the server worked),
 * description, data.cardNo (empty when no number was found).
 */
package kd.bos.algo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

public class AlgoServer {

    private static final String BANK_CARD = "OPM-BankCard";

    /** 以单个空格分组的数字串 */
    private static final Pattern DIGIT_GROUPS = Pattern.compile("\\d+(?: \\d+)*");

    public static String call(String algoNumber, String imageBase64) {
        JSONObject answer = new JSONObject();
        if (!BANK_CARD.equals(algoNumber)) {
            answer.put("errorCode", 404);
            answer.put("description", "unknown algorithm " + algoNumber);
            return answer.toJSONString();
        }
        Path image = null;
        try {
            image = Files.createTempFile("ocr", ".img");
            Files.write(image, Base64.getMimeDecoder().decode(imageBase64.substring(imageBase64.indexOf(',') + 1)));
            Process process = new ProcessBuilder("tesseract", image.toString(), "stdout", "--psm", "6")
                    .redirectError(new File("/dev/null")).start();
            String text = new String(ByteStreams.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("tesseract failed");
            }
            JSONObject data = new JSONObject();
            data.put("cardNo", cardNo(text));
            answer.put("errorCode", 0);
            answer.put("data", data);
        } catch (IOException | IllegalArgumentException e) {
            answer.put("errorCode", 500);
            answer.put("description", "OCR failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            answer.put("errorCode", 500);
            answer.put("description", "OCR interrupted");
        } finally {
            if (image != null) {
                image.toFile().delete();
            }
        }
        return answer.toJSONString();
    }

    private static String cardNo(String text) {
        Matcher matcher = DIGIT_GROUPS.matcher(text);
        while (matcher.find()) {
            int digits = matcher.group().replace(" ", "").length();
            if (digits >= 13 && digits <= 19) {
                return matcher.group();
            }
        }
        return "";
    }
}
