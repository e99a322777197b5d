package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.client.ConfigFetcher;
import app.data.ApiResponse;
import app.data.DataStore;
import app.data.JsonData;
import app.http.HttpRequest;
import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.DataUtil;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import java.util.Map;

public class MemberRequests {

    public static final Map<String, String> bodyTemplates;
    public static final Map<String, String> defaultParams;
    public static final Map<String,String> accountFieldNames2;
    public static final Map<String,String> addressFieldNames;
    public static final Map<String,String> addressFieldNames2;
    private Context context;
    /**
     * Holder idiom: INSTANCE is built when the holder class is first used. It stays null if the
     * constructor throws ApiException, so callers must handle a null instance.
     */
    private static class InstanceHolder {
        public static final MemberRequests INSTANCE;
        static {
            MemberRequests result = null;
            try {
                result = new MemberRequests();
            } catch (ApiException ex) {}
            INSTANCE = result;
        }
    }

    public ApiResponse login2(JsonData loginData, JsonData extraOptions)
            throws ApiException {
      JsonData userData = DataStore.getInstance().getData("UserData");
      // With no stored UserData, null is returned without any request, so callers must expect
      // null.
      if (userData == null || userData.isEmpty()) {
        return null;
      }

      JsonData postParams = addAccountDetails(loginData, new JsonData());

      HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
      request.setUrl(HttpRequest.apiUri(
              ExpressionUtils.resolveTemplate("members/|~UserData.accountNumber~|", extraOptions)).toString());
      request.setAuthType("memberAuthType");
      request.setBody(postParams);
      addQueryAndPostParams(request, extraOptions);
      String json = ConfigFetcher.getInstance().loadConfig(request);
      ApiResponse response = new ApiResponse(json);

      if (response.isSuccess() && loginData.hasKey("EmailAddressTextInput")) {
        // The email and last user are saved only after a successful login, and only when login
        // form data is already stored.
        if (DataStore.getInstance().getData("Internal_Login_FormData") != null) {
                JsonData loginFormData = DataStore.getInstance().getData("Internal_Login_FormData");
                loginFormData.putString("EmailAddressInput", loginData.getStringOrEmpty("EmailAddressTextInput"));
                DataStore.getInstance().saveData("Internal_Login_FormData", loginFormData, "secure");
                DataStore.getInstance().saveValue("lastLoggedInUser", loginData.getStringOrEmpty("EmailAddressTextInput"));
        }
        }

        return response;
    }

    public ApiResponse verifyMember(JsonData loginData, JsonData extraOptions)
            throws ApiException {
        JsonData postParams = extraOptions.getChild("postParams");
    
        JsonData userData = DataStore.getInstance().getData("UserData");
        // Personal details are added before the UserData check, so postParams is changed even when
        // no request is sent and null is returned.
        addPersonalDetails(loginData, postParams);
        ApiResponse response = null;
        if (userData != null && !userData.isEmpty())	{
        	String accountNumber = userData.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.POST);
            request.setUrl(HttpRequest.apiUri("members/"+ accountNumber +"/verify").toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, extraOptions);
            String json = ConfigFetcher.getInstance().loadConfig(request);
            response = new ApiResponse(json);
        }
        return response;

    }

    public ApiResponse sendMemberEmail(JsonData optionValue, JsonData opts)
            throws ApiException {

      HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
      request.setAuthType("apiAuthType");
      // The form data is wrapped so the template can reach the email as Local.formData.EmailInput
      // without touching opts.
      JsonData locals = new JsonData();
      locals.putChild("formData", optionValue);
      
      request.setUrl(HttpRequest.serviceUri(
              ExpressionUtils.resolveTemplate("members/mail/|~ Local.formData.EmailInput ~|", locals)).toString());

      addQueryAndPostParams(request, opts);
      String json = ConfigFetcher.getInstance().loadConfig(request);
      ApiResponse response = new ApiResponse(json);
      // SUCCESS is set whenever a status field exists, whatever its value.
      if(response.hasKey("status")) {
    	  response.putString("responseCode", "SUCCESS");
      }
      return response;
    }
    
    public ApiResponse validatePromoCode(JsonData optionValue, JsonData opts)
            throws ApiException {

        HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
        // This writes formData into the caller's opts. The template reads it as Local.formData,
        // and it then also passes through addQueryAndPostParams.
        opts.putChild("formData", optionValue);
        request.setUrl(HttpRequest.serviceUri(
                ExpressionUtils.resolveTemplate("promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|", opts)).toString());
        request.setAuthType("apiAuthType");
        addQueryAndPostParams(request, opts);
        String json = ConfigFetcher.getInstance().loadConfig(request);
        ApiResponse response = new ApiResponse(json);
        // SUCCESS is set only when ValidCode is present and true.
        if(response.hasKey("ValidCode") && response.getBoolean("ValidCode")) {
      	  response.putString("responseCode", "SUCCESS");
        }
        return response;
    }
    
    public ApiResponse getSettings(JsonData options) {
        try {
            HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
            request.setAuthType("apiAuthType");
            request.setUrl(HttpRequest.apiUri("settings").toString());
            // A non-null options object is changed in place by the version and OS entries.
            JsonData opts = (options != null) ? options : new JsonData();
            opts.putString("versionNumber", CcmdApplication.getVersionName(context));
            opts.putString("deviceOS", "Android");
            addQueryAndPostParams(request, opts);
            String json = ConfigFetcher.getInstance().loadConfig(request);
            return new ApiResponse(json);
        } catch(ApiException x) {
            return null;
        }
    }

    public ApiResponse callUrl(JsonData optionValue)
      throws ApiException
    {
      HttpRequest request = new HttpRequest(HttpRequest.RequestType.PUT);

      String url = optionValue.getStringOrEmpty("url");
      // Null locals: the URL template is resolved without caller-supplied values.
      url = ExpressionUtils.resolveTemplate(url, null);
      request.setUrl(
        HttpRequest.apiUri(
          url
        )
        .toString()
      );
      request.setAuthType("memberAuthType");
      request.prepare();
      addQueryAndPostParams(request, optionValue);
      return new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
    }

    public ApiResponse getCategories(JsonData optionValue)
      throws ApiException
    {
      HttpRequest request = new HttpRequest(HttpRequest.RequestType.GET);
      request.setUrl(
        HttpRequest.apiUri(
          "categories"
        )
        .toString()
      );
      request.setAuthType("apiAuthType");
      addQueryAndPostParams(request, optionValue);
      return new ApiResponse(ConfigFetcher.getInstance().loadConfig(request));
    }

    public ApiResponse updateProjectData()
      throws ApiException
    {
      // Send the cached modification date so that the project is only returned when it changed
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String myModDate = prefs.getString("projectModificationDate","");
      String dateArr[] = myModDate.split(" ");
      HttpRequest request = null;
        request = new HttpRequest(HttpRequest.RequestType.GET);
        request.setUrl(
          HttpRequest.contentUri()
          .toString()
        );
        request.setAuthType("contentAuthType");
        request.putHeader("Content-Type", "application/json");

        // Date and time are sent only when the stored value splits on a space into exactly two
        // parts. The first-run default "" splits into one part, so no date is sent. A missing
        // SettingsData or a true isCoreVersion also skips them, so the full project is requested.
        if(dateArr.length == 2 && DataStore.getInstance().getData("SettingsData") != null
                && !DataStore.getInstance().getData("SettingsData").getBoolean("isCoreVersion")) {
          request.addParam("date",dateArr[0]);
          request.addParam("time",dateArr[1]);
        }

      request.addParam("version",DataUtil.INSTANCE.getVersion());
      request.setTimeout(5000);
      String json = ConfigFetcher.getInstance().loadConfig(request);
      ApiResponse response = new ApiResponse(json);
      if(response.isSuccess() && response.getBoolean("dataChanged")) {
        // save project data in shared pref
        JsonData projectData = response.getChild("projectDetails").getChild("projectContent");
        JsonData componentData = response.getChild("projectDetails").getChild("components");
        // Components may be absent from the response. An empty object is stored instead, so
        // componentData is never written as null.
        if(componentData == null) {
          componentData = new JsonData();
        }
        String updatedProjectModDate = response.getChild("projectDetails").getStringOrEmpty("modified_on");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("projectData", projectData.toString());
        editor.putString("componentData", componentData.toString());
        // The new modification date is saved in the same commit as the data, so the next call
        // sends the date of the project actually stored.
        editor.putString("projectModificationDate", updatedProjectModDate);
        editor.commit();
      }

      return response;
    }

    private MemberRequests()
      throws ApiException
    {
    }
}
