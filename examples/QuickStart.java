/*
 * What a back end does to verify a phone number, run against the verification API that
 * GLIDE_API_BASE_URL names (stubs/ApiStub.java on this machine, see README).
 *
 * Run: java -cp "target/classes:$(cat target/classpath.txt)" examples/QuickStart.java +15550102030
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.GlideClient;
import com.mivetix.TypeUtils;
import com.mivetix.Utils;
import com.mivetix.core.Constants;
import com.mivetix.core.Types;
import com.mivetix.service.MagicalAuth;

import java.util.Map;

public class QuickStart {
    public static void main(String[] args) throws Exception {
        GlideClient client = new GlideClient();

        Types.PrepareRequest prepare = new Types.PrepareRequest();
        prepare.setUseCase(Constants.UseCase.VERIFY_PHONE_NUMBER);
        prepare.setPhoneNumber(args[0]);
        Types.PrepareResponse session = client.magicalAuth.prepare(prepare);
        String sessionKey = session.getSession().getSessionKey();
        System.out.println("strategy: " + session.getAuthenticationStrategy());
        System.out.println("status url: " + TypeUtils.getStatusUrl(session));

        // The user's phone opens the link through its carrier.
        String link = (String) session.getData().get("url");
        JsonNode phone = new ObjectMapper().readTree(
                Utils.fetchX(link, new Utils.FetchXInput("GET", Map.of(), null)).json());

        // The web server sets the binding cookie, and the browser sends it back on completion.
        String setCookie = MagicalAuth.buildSetBindingCookieHeader(session.getFeCode(), sessionKey, null);
        String cookieHeader = "theme=dark; " + setCookie.substring(0, setCookie.indexOf(';'));
        String feCode = MagicalAuth.parseBindingCookie(cookieHeader, sessionKey);

        Types.CompleteRequest complete = new Types.CompleteRequest();
        complete.setSessionKey(sessionKey);
        complete.setFeCode(feCode);
        complete.setAggCode(phone.get("agg_code").asText());
        complete.setUserAgent("QuickStart");
        client.magicalAuth.complete(complete);
        System.out.println("status: " + client.magicalAuth.checkStatus(sessionKey).getStatus());

        Types.VerifyPhoneNumberRequest verify = new Types.VerifyPhoneNumberRequest();
        verify.setSession(session.getSession());
        verify.setCredential(phone.get("credential").asText());
        verify.setFeCode(feCode);
        Types.VerifyPhoneNumberResponse result = client.magicalAuth.verifyPhoneNumber(verify);
        System.out.println("verified: " + result.isVerified());
        System.out.println("phone number: " + result.getPhoneNumber());
    }
}
