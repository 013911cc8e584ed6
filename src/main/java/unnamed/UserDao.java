package unnamed;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"UnqualifiedMethodAccess", "ConstantConditions"})
public final class UserDao extends BaseDaoImpl<User, String> {

  public UserDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, User.class);
  }

  // Returns the first user flagged isDefaultUser, or null if none is flagged or the query fails.
  // When several are flagged, database order decides.
  public User findDefaultUser() {
    final Map<String, Object> map = new ArrayMap<>();
    map.put("isDefaultUser", true);

    User user = null;
    final List<User> userList;

    try {
      userList = this.queryForFieldValues(map);
      user = userList != null && userList.size() > 0 ? userList.get(0) : null;
    } catch (final SQLException ignored) {
    }

    return user;
  }

  // Highest lastSyncMs first. Returns null when there are no users.
  public User findLastSynced() throws SQLException {
    final QueryBuilder<User, String> builder = this.queryBuilder();
    builder.orderBy("lastSyncMs", false);

    return this.queryForFirst(builder.prepare());
  }

  /**
   * Searches for a user matching the given account type and user name and returns the {@link User} entity or {@code null} in case no matching
   * database record can be found.
   *
   * @param accountType The type of the account associated with the given user name.
   * @param userName    The user account name identifying the user.
   *
   * @return Returns the {@link User} entity found and matching the given values or {@code null} if no matching record was found.
   */
  public User findByAccount(final String accountType, final String userName) {
    final Map<String, Object> map = new ArrayMap<>();
    map.put("userName", userName);
    map.put("accountType", accountType);

    User user = null;
    final List<User> userList;

    try {
      // Returns the first match in database order, or null on no match or a failed query.
      userList = this.queryForFieldValues(map);
      user = userList != null && userList.size() > 0 ? userList.get(0) : null;
    } catch (final SQLException ignored) {
    }

    return user;
  }

  public boolean hasUsers() {
    boolean hasUsers = false;

    try {
      // Loads every user only to test the count. Errors count as no users.
      hasUsers = this.queryForAll().size() > 0;
    } catch (final SQLException ignored) {
    }

    return hasUsers;
  }

  /**
   * Assigns the default user flag to the given user. The flag will be removed from all other user records.
   *
   * @param user The instance of the user to set as the new default user.
   */
  public void makeDefault(final User user) {
    // Other defaults are cleared and committed before the new one is set. A failure partway leaves
    // the earlier commits in place, and the error is swallowed.
    try {
      final List<User> userList = this.queryForAll();

      for (@SuppressWarnings("Convert2streamapi") final User aUser : userList) {
        // TextUtils.equals treats two nulls as equal, so with a null UID every other null-UID user
        // is skipped too.
        if (TextUtils.equals(aUser.getUid(), user.getUid()))
          continue;

        if (aUser.isDefaultUser()) {
          aUser.setDefaultUser(false);
          aUser.commit();
        }
      }

      user.setDefaultUser(true);
      user.commit();
    } catch (final SQLException ignored) {
    }
  }

  public List<User> findByFamily(final String familyAccountUID) {
    List<User> userList = new ArrayList<>();

    try {
      // Keeps the empty list when the query fails.
      userList = this.queryForEq("familyAccountId", familyAccountUID);
    } catch (final SQLException ignored) {
    }

    return userList;
  }

  @Override
  public int updateId(final User user, final String newId) throws SQLException {
    final int rows;

    // A user without a UID is matched by user name and account type instead.
    if (user == null || user.getUid() != null || user.getUserName() == null || user.getAccountType() == null) {
      rows = super.updateId(user, newId);
    } else {
      // Every row with a null UID and matching name and type receives newId. The returned count
      // can exceed one.
      final UpdateBuilder<User, String> updateBuilder = this.updateBuilder();
      updateBuilder.updateColumnValue("UID", newId);

      updateBuilder.where().isNull("UID").and().eq("userName", user.getUserName()).and().eq("accountType", user.getAccountType());

      rows = updateBuilder.update();
    }

    return rows;
  }

  /**
   * Clears the stored password of every user that does not use fingerprint login.
   */
  public void clearFingerprintPasswords() {
    try {
      final List<User> userList = this.queryForAll();

      for (final User aUser : userList) {
        // The password becomes the empty string, not null.
        if (!aUser.useFingerprint()) {
          aUser.setPassword("");
          aUser.commit();
        }
      }
    } catch (final SQLException ignored) {
    }
  }

  /**
   * Retrieves the user that is enabled for fingerprint authentication if such an account exists and returns the corresponding {@link User} entity or
   * {@code null} if no such account exists.
   */
  public User findFingerprintUser() {
    User fingerprintUser = null;

    try {
      final QueryBuilder<User, String> builder = this.queryBuilder();
      builder.where().eq("useFingerprint", true);

      // Returns the first match, or null. setFingerprintUser keeps at most one user flagged.
      fingerprintUser = this.queryForFirst(builder.prepare());
    } catch (final SQLException ignored) {
    }

    return fingerprintUser;
  }

  /**
   * Sets the value of the {@code useFingerprint} attribute to true only for the given user account. Clears the attribute value for any other
   * account that has it set.
   *
   * @param fingerprintUser The user account to assign the {@code useFingerprint} value to.
   */
  public void setFingerprintUser(final User fingerprintUser) {
    try {
      final List<User> userList = this.queryForAll();

      for (@SuppressWarnings("Convert2streamapi") final User user : userList) {
        // TextUtils.equals treats two nulls as equal, so other null-UID users are skipped as well.
        if (TextUtils.equals(user.getUid(), fingerprintUser.getUid()))
          continue;

        if (user.useFingerprint()) {
          user.setUseFingerprint(false);
          user.commit();
        }
      }

      fingerprintUser.setUseFingerprint(true);
      fingerprintUser.commit();
    } catch (final SQLException ignored) {
    }
  }

  public void disableFingerprintForAll() {
    try {
      final List<User> userList = this.queryForAll();

      for (@SuppressWarnings("Convert2streamapi") final User user : userList) {
        // Commits every user, including those already unflagged.
        user.setUseFingerprint(false);
        user.commit();
      }
    } catch (final SQLException ignored) {
    }
  }
}
