/*
 * Maps the server's login JSON onto local User records and keeps the related stored data in line
 * with it. applyUserJson copies the profile fields, and buildUser also sets the credentials for a
 * new account. syncContracts inserts, updates and deletes contracts by type and reports whether
 * anything changed. syncFamilyAccount creates missing family member records, and migrateLocalData
 * moves a local user's documents and licenses to the server id. Most methods are static;
 * syncContracts needs an instance because its result type is an inner class.
 */
package unnamed;

import android.text.TextUtils;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserJsonMapper {

    /**
     * Returns null when the JSON cannot be applied; the error is only reported silently, and the
     * credentials are then not set.
     */
    public static User buildUser(JSONObject jsonUser, User user, String userName, String userSecret, String accountType) {
        User result = null;
        try {
            result = applyUserJson(jsonUser, user);
            result.setAccountType(accountType);
            result.setUserName(userName);
            result.setPassword(userSecret);
            result.setType(2);
        } catch (JSONException e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
        return result;
    }

    /**
     * "id" is required, and getString throws when it is missing; every other key is optional. A
     * null user is replaced by a new User(2) so the method can fill an empty record.
     */
    public static User applyUserJson(JSONObject jsonMessage, User user) throws JSONException {
        if (user == null) {
            user = new User(2);
        }

        String userName = DimensionUtils.getOptionalString(jsonMessage, "u");
        // An empty or missing "u" keeps the stored user name instead of clearing it.
        if (!TextUtils.isEmpty(userName))
            user.setUserName(userName);
        boolean brunaUser = jsonMessage.optBoolean("brunaUser", false);
        // "brunaUser" can only turn the connection flag on; false or missing leaves the current
        // value unchanged.
        if (brunaUser)
            user.setHasBrunaConnection(true);
        user.setUid(jsonMessage.getString("id"));
        user.setLoginHash(DimensionUtils.getOptionalString(jsonMessage, "lh"));
        user.setIsPrirelixUser(jsonMessage.optBoolean("sw_ym"));
        user.setAycrPrimary(jsonMessage.optBoolean("aycrPrimary", false));
        // isNull is also true for a missing key, so terms count as accepted only when "agreement"
        // is present and not null.
        user.setTermsAccepted(!jsonMessage.isNull("agreement"));

        user.setShouldRequestUserInfo(jsonMessage.optBoolean("sw_userinfo", false));
        user.setNotifyUnviewed(jsonMessage.optInt("notifyUnviewed", 0));
        user.setNotifyTotal(jsonMessage.optInt("notifyTotal", 0));

        user.setGender(jsonMessage.optString("gender"));
        String birthdayString = jsonMessage.optString("birthday", null);
        // A missing, empty or unparsable birthday clears the stored one instead of keeping the old
        // value.
        if (TextUtils.isEmpty(birthdayString)) {
            user.setBirthday(null);
        } else {
            try {
                user.setBirthday(DateUtils2.parseDate(birthdayString));
            } catch (Exception e) {
                user.setBirthday(null);
            }
        }
        String categoryIds = parseInterestCategories(jsonMessage);
        user.setInterestCategories(categoryIds);
        return user;
    }

    /**
     * Only acts when the old documents path is a directory; it renames it to the path for the new
     * uid and then reassigns every license stored for the old id.
     */
    public static void migrateLocalData(String oldId, User user) {
        if (user != null && oldId != null && !oldId.isEmpty()) {
            File local = new File(AppConfig.getDocumentsPath(oldId));
            File server = new File(AppConfig.getDocumentsPath(user.getUid()));

            if (local.isDirectory()) {
                local.renameTo(server);

                List<License> licenses = DatabaseManager.getHelper().getLicenseDao().queryWithDocumentForUser(oldId);
                Iterator iterator = licenses.iterator();
                while (iterator.hasNext()) {
                    License license = (License) iterator.next();
                    // Loads the linked document's fields before they are changed, so the
                    // createOrUpdate below writes a full row.
                    DatabaseManager.getHelper().getDocumentDao().refresh(license.getDocument());
                    license.setUser(user);
                    if (license.getDocument() != null) {
                        license.getDocument().setUser(user);
                    }
                    if (license.getContainer() != null) {
                        license.getContainer().setUser(user);
                    }
                    try {
                        DatabaseManager.getHelper().getLicenseDao().createOrUpdate(license);
                        DatabaseManager.getHelper().getDocumentDao().createOrUpdate(license.getDocument());
                        DatabaseManager.getHelper().getLicenseContainerDao().createOrUpdate(license.getContainer());
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }

    /**
     * A missing or null "con" leaves stored contracts alone and returns no change. firstContract
     * is the contract from the first array entry, whether it was inserted or updated.
     */
    public ContractSyncResult syncContracts(JSONObject jsonMessage, User user) throws SQLException, JSONException {
        ContractSyncResult result = new ContractSyncResult();
        if (!jsonMessage.isNull("con")) {
            JSONArray jsonContractArray = jsonMessage.getJSONArray("con");
            List<String> contractTypes = new ArrayList();
            for (int i = 0; i < jsonContractArray.length(); i++) {
                JSONObject jsonContract = (JSONObject) jsonContractArray.get(i);
                String type = DimensionUtils.getOptionalString(jsonContract, "type");
                contractTypes.add(type);
                UserContract contract = user.getUserContractForType(type);
                if (contract == null) {
                    // insert
                    result.contractsChanged = true;
                    contract = new UserContract();
                    contract.fromJson(jsonContract);
                    contract.setUser(user);
                    DatabaseManager.getHelper().getUserContractDao().createOrUpdate(contract);
                    user.addUserContract(contract);
                    if (result.firstContract == null) {
                        result.firstContract = contract;
                    }
                } else {
                    // update
                    boolean changedAgain = contract.fromJson(jsonContract);
                    // fromJson reports whether any field changed, so unchanged contracts cause no
                    // database write and no change flag.
                    if (changedAgain) {
                        result.contractsChanged = true;
                        DatabaseManager.getHelper().getUserContractDao().update(contract);
                    }
                    if (result.firstContract == null) {
                        result.firstContract = contract;
                    }
                }
            }
            // delete missing
            Iterator<UserContract> contractsIterator = user.getUserContracts().iterator();
            while (contractsIterator.hasNext()) {
                UserContract contract = contractsIterator.next();
                if (!contractTypes.contains(contract.getType())) {
                    result.contractsChanged = true;
                    DatabaseManager.getHelper().getUserContractDao().delete(contract);
                    contractsIterator.remove();
                }
            }
        }
        return result;
    }

    /**
     * A missing or null "familyaccount" clears the user's family id. Otherwise each member except
     * the user is matched with a stored member by exact user name and account type, and a new
     * record is created for any that has no match.
     */
    public static void syncFamilyAccount(JSONObject jsonMessage, User user) throws SQLException, JSONException {
        if (jsonMessage.has("familyaccount") && !jsonMessage.isNull("familyaccount")) {
            JSONObject familyAccount = jsonMessage.getJSONObject("familyaccount");
            JSONArray familyMembers = familyAccount.getJSONArray("members");
            String familyAccountId = familyAccount.optString("id", null);
            user.setFamilyAccountId(familyAccountId);

            // family members already stored locally
            List<User> oldFamilyMembers = getFamilyMembers(user);

            for (int i = 0; i < familyMembers.length(); i++) {
                JSONObject familyMemberInfo = familyMembers.getJSONObject(i);
                String memberUserName = familyMemberInfo.getString("u");
                String memberAccountType = familyMemberInfo.getString("rt");
                // The user's own entry is skipped, with case ignored, so the signed-in user is not
                // saved as its own family member.
                if (!memberUserName.equalsIgnoreCase(user.getUserName())) {
                    User familyAccountMember = null;
                    for (User tmp : oldFamilyMembers) {
                        if (memberUserName.equals(tmp.getUserName()) && memberAccountType.equals(tmp.getAccountType())) {
                            familyAccountMember = tmp;
                            break;
                        }
                    }
                    boolean newFamilyMember = familyAccountMember == null;
                    if (newFamilyMember) {
                        familyAccountMember = new User(2);
                        familyAccountMember.setType(2);
                        familyAccountMember.setUserName(memberUserName);
                        familyAccountMember.setAccountType(memberAccountType);
                        // The uid combines name, account type and a random int, so it cannot be
                        // built again from the data; later logins find the member by name and type
                        // instead.
                        familyAccountMember.setUid("family-" + memberUserName + "-" + memberAccountType + new Random().nextInt());
                    }
                    familyAccountMember.setFamilyAccountId(familyAccountId);
                    if (newFamilyMember || familyAccountMember.getUid() != null) {
                        familyAccountMember.commit();
                    }
                }
            }
        } else {
            user.setFamilyAccountId(null);
        }
    }

    /**
     * Flattens every key's array of ids into one comma-separated string; for example,
     * {"a":["1","2"],"b":["3"]} gives "1,2,3" in key order. A missing object gives null and an
     * empty one gives "".
     */
    private static String parseInterestCategories(JSONObject jsonMessage) throws JSONException {
        JSONObject interestCategoriesJson = jsonMessage.optJSONObject("interestCategories");
        if (interestCategoriesJson == null) return null;
        JSONObject interestCategories = jsonMessage.getJSONObject("interestCategories");
        Iterator<String> iterator = interestCategories.keys();
        List<String> ids = new ArrayList();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray json = interestCategories.getJSONArray(key);
            for (int i = 0; i < json.length(); i++) {
                ids.add(json.getString(i));
            }
        }
        return TextUtils.join(",", ids);
    }

    /**
     * A user with no family id gets an empty list without a database query.
     */
    public static List<User> getFamilyMembers(User user) {
        if (user == null || user.getFamilyAccountId() == null)
            return new ArrayList<User>();
        return DatabaseManager.getHelper().getUserDao().findByFamily(user.getFamilyAccountId());
    }

    public static boolean hasFamilyMembers(User user) {
        List<User> familyMembers = getFamilyMembers(user);
        // The stored family may include the user itself, so this is true only when at least two
        // stored users share the family id.
        return familyMembers.size() > 1;
    }

    /**
     * A non-static inner class, so only an instance of UserJsonMapper can create it; both fields
     * start as no change and no contract.
     */
    public final class ContractSyncResult {
        boolean contractsChanged = false;
        UserContract firstContract;
    }
}
