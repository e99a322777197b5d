package app.api;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps of input element names to the field names used in requests.
 */
public class MemberRequests {
    /**
     * All these maps are static, so every instance shares them, and they hold entries only after
     * populateFieldMaps has run on some instance.
     */
    public static final Map<String, String> userNamePassD = new HashMap<>();
    public static final Map<String, String> userIdFieldNames = new HashMap<>();
    public static final Map<String, String> addressFieldNames2 = new HashMap<>();
    public static final Map<String, String> accountFieldNames2 = new HashMap<>();
    public static final Map<String, String> bodyTemplates = new HashMap<>();
    public static final Map<String, String> cardAndBillingFieldNames = new HashMap<>();
    public static final Map<String, String> defaultParams = new HashMap<>();

    // Fills the maps: input element name -> request field name.
    private void populateFieldMaps() {
        userIdFieldNames.put("EmailAddressInput", "userId");

        userNamePassD.put("EmailAddressInput", "userId");
        userNamePassD.put("PasswordInput", "password");

        // Several element names lead to one field, e.g. PasswordInputSignup and PasswordInput both
        // give "password", so looking up by field name is not unique.
        bodyTemplates.put("EmailAddressInput", "userId");
        bodyTemplates.put("UserIdInput", "userId");
        bodyTemplates.put("PasswordInputSignup", "password");
        bodyTemplates.put("PasswordInput", "password");
        bodyTemplates.put("FirstNameInput", "firstName");
        bodyTemplates.put("LastNameInput", "lastName");
        bodyTemplates.put("Street1Input", "street1");
        bodyTemplates.put("Street2Input", "street2");
        bodyTemplates.put("CityInput", "city");
        bodyTemplates.put("StateCodeInput", "stateCode");
        bodyTemplates.put("ZipCodeInput", "zipCode");
        bodyTemplates.put("ZipcodeInputSignup", "zipCode");
        bodyTemplates.put("PrimaryPhoneInput", "primaryPhone");
        bodyTemplates.put("MobileNumberInput", "primaryPhone");
        bodyTemplates.put("PrimaryPhoneTypeInput", "primaryPhoneType");
        bodyTemplates.put("PrimaryPhoneMobileTypeImage", "primaryPhoneType");
        bodyTemplates.put("SecondaryPhoneInput", "secondaryPhone");
        bodyTemplates.put("SecondaryPhoneTypeInput", "secondaryPhoneType");
        bodyTemplates.put("MobilePhoneInput", "mobilePhone");
        bodyTemplates.put("HomePhoneInput", "homePhone");
        bodyTemplates.put("BirthDateInputSignup", "birthDate");
        bodyTemplates.put("BirthDateInput", "birthDate");
        bodyTemplates.put("GenderInput", "gender");
        // Image and toggle elements supply fields too, as EmailOptInImage does for marcomOptIn.
        bodyTemplates.put("EmailOptInImage", "marcomOptIn");
        bodyTemplates.put("MarcomOptInInput", "marcomOptIn");
        bodyTemplates.put("ModeInput", "mode");
        bodyTemplates.put("SmsOptInInput", "smsOptIn");

        defaultParams.put("ValidationCodeInput", "securityCode");
        defaultParams.put("NewPasswordInput", "password");

        cardAndBillingFieldNames.put("CardNumberInput", "cardNumber");
        cardAndBillingFieldNames.put("ExpirationMonthInput", "expirationMonth");
        cardAndBillingFieldNames.put("ExpirationYearInput", "expirationYear");
        cardAndBillingFieldNames.put("BillingZipCodeInput", "billingZipCode");
        cardAndBillingFieldNames.put("TCAcceptedImage", "tcAccepted");
        cardAndBillingFieldNames.put("SingleSwipeToggle", "singleSwipe");

        addressFieldNames2.put("Street1Input", "street1");
        addressFieldNames2.put("Street2Input", "street2");
        addressFieldNames2.put("CityInput", "city");
        addressFieldNames2.put("StateCodeInput", "stateCode");
        addressFieldNames2.put("ZipCodeInput", "zipCode");

        // A key may appear in more than one map, as ZipCodeInput does here, in bodyTemplates and
        // in addressFieldNames2; each lookup uses only its own map.
        accountFieldNames2.put("CardNumberInput", "cardNumber");
        accountFieldNames2.put("ZipCodeInput", "zipCode");
        accountFieldNames2.put("LastNameInput", "lastName");
        accountFieldNames2.put("PinInput", "pin");
    }
}
