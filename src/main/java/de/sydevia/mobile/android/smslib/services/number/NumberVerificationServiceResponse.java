/*
 * Wraps a number-service HTTP reply and reads its JSON body in three ways: as a verification flag,
 * as a list of verified numbers, or as one number converted to E.164. The base class keeps the
 * body in responseBody and calls onSetResponse. There a VERIFY_NUMBER reply takes its success from
 * the flag. Each reader parses responseBody again and falls back to false, an empty list or null
 * when the body is empty or is not valid JSON, so callers never get a parse exception.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.os.Parcelable;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import de.sydevia.mobile.android.smslib.model.VerifiedNumber;
import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberVerificationServiceResponse extends AbstractServiceResponse<INumberServiceAction> {


    private static final long serialVersionUID = -6290027670294730173L;

    private static final String JSON_NUMBER_VERIFICATION = "verification";


    public NumberVerificationServiceResponse(INumberServiceAction action) {
        super(action);
    }


    public NumberVerificationServiceResponse(INumberServiceAction action, HttpResponse httpResponse) {

        super(action, httpResponse);
    }


    public NumberVerificationServiceResponse(Parcelable source) {
        super(source);

    }


    @Override
    protected INumberServiceAction getAction(String actionString) {
        return NumberVerificationServiceAction.create(actionString);
    }


    @Override
    protected void onSetResponse() {
        // Only a VERIFY_NUMBER reply replaces isSuccess with the body's verification flag; any
        // other action keeps the success value set by the base class.
        if (action == NumberVerificationServiceAction.VERIFY_NUMBER)
            isSuccess = isNumberVerifcationValid();
    }


    /**
     * Returns the raw body as it is, without parsing any JSON.
     */
    public String getErrorExplaination() {
        return responseBody;
    }


    /**
     * True only when the body is a JSON object whose verification field is true; a missing field,
     * an empty body or broken JSON all give false.
     */
    public boolean isNumberVerifcationValid() {
        boolean result = false;
        if (!TextUtils.isEmpty(responseBody))
            try {
                JSONObject jObj = new JSONObject(responseBody);
                result = jObj.optBoolean(JSON_NUMBER_VERIFICATION, false);
            } catch (JSONException e) {
                // ignore, a broken json is no success
            }
        return result;
    }


    public VerifiedNumberList getVerifiedNumbers() {
        VerifiedNumberList verifiedNumbers = new VerifiedNumberList();
        if (!TextUtils.isEmpty(responseBody))
            try {
                JSONObject jObj = new JSONObject(responseBody);
                verifiedNumbers.addServiceNumber(jObj, true);
            } catch (JSONException e) {
                // On a parse error the list is replaced by a new one, so any entries added before
                // the failure are dropped and the caller gets an empty list.
                verifiedNumbers = new VerifiedNumberList();
            }
        return verifiedNumbers;
    }


    public VerifiedNumber getVerifiedNumber() {
        VerifiedNumber verNr = null;
        if (!TextUtils.isEmpty(responseBody))
            try {
                // A missing number field or a NumberParseException stops here and the method
                // returns null; an empty body returns null without any parsing.
                verNr = getE164NumberFromResponse();
            } catch (JSONException e) {
            } catch (NumberParseException e) {
            }
        return verNr;
    }


    private VerifiedNumber getE164NumberFromResponse() throws JSONException, NumberParseException {
        JSONObject jObj = new JSONObject(responseBody);

        // getString throws when the number field is absent, but the other two fields fall back: a
        // missing or different state counts as not verified, and a missing default flag counts as
        // false.
        String num = jObj.getString(VerifiedNumber.JsonNode.number.name());
        boolean isVerified = (VerifiedNumber.JsonValue.VERIFIED.name().equals(jObj.optString(VerifiedNumber.JsonNode.numberVerifyState.name(), "")));
        boolean isDefault = jObj.optBoolean(VerifiedNumber.JsonNode.defaultNumber.name(), false);

        String eNumber = NumberUtil.getNumberAsE164(num);
        return new VerifiedNumber(eNumber, isVerified, isDefault);
    }

}
