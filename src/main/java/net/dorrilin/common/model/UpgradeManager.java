package net.dorrilin.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class UpgradeManager {

  private static final String PREFIX = "build_";
  /**
   * Build numbers for community app database upgrades if they cannot be
   * handled by updating the columns via OrmLite.
   */
  private static List<Integer> upgradeVersionsCommunity = PLUtil.newArrayList(
          1904000
  );

  /**
   * Build numbers for admin app database upgrades if they cannot be
   * handled by updating the columns via OrmLite.
   */
  private static List<Integer> upgradeVersionsAdmin = PLUtil.newArrayList();

  /**
   * Depending on the app being installed, upgrade the database as
   * necessary by calling upgrade methods.
   *
   * Methods are named "to_" followed by the build number to which they are
   * migrating the database.  Methods defined here should usually satisfy
   * the following requirements:
   *
   *  -They should not depend on dynamic resource files (eg: values.xml) to
   *   function properly.
   *  -They should all be app agnostic.
   *  -They should have no business-specific logic.
   */
  public void upgrade() {
    SharedPreferences databaseResetPref = PLApplication.getContext()
            .getSharedPreferences("databaseReset", Context.MODE_PRIVATE);
    // Every key in this file must be PREFIX followed by an integer build number, because
    // latestVersion parses each key that way and a foreign key would make it throw.
    Map<String, ?> prefs = databaseResetPref.getAll();

    // If the user has not saved any upgraded build preferences, then
    // this is a fresh install and there is nothing to upgrade.  Only
    // save the current build in such cases.
    if (prefs.isEmpty()) {
      // Mark the upgrade for this build as done.
      databaseResetPref.edit().putBoolean(PREFIX + PLUtil.getBuildNumber(),
              true).apply();
      // A fresh install records only its own build, so no "to_" method ever runs against a
      // database that was just created.
      return;
    }

    // Find the most recent version the user launched with.
    Integer latestLaunchedVersion = latestVersion(prefs.keySet());

    // Get the appropriate database.
    Data db;
    db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

    // Find the appropriate upgrade versions for this app.
    List<Integer> upgradeVersions;
    // Defaults to the community list; admin builds swap in their own list, which is empty, so they
    // never run an upgrade method.
    upgradeVersions = upgradeVersionsCommunity;
    if (PLUtil.isAdminApp()) {
      upgradeVersions = upgradeVersionsAdmin;
    }

    // Run the needed upgrades safely.
    boolean upgradeFailed = false;
    for (Integer version: upgradeVersions) {

      // If the user already launched this build or a later one, skip it.
      if (version <= latestLaunchedVersion) {
        continue;
      }

      // If the build is already done, skip it.
      String prefKey = PREFIX + version;
      if (databaseResetPref.getBoolean(prefKey, false)) {
        continue;
      }

      // Perform the upgrade, but break on any error.
      String upgradeMethodName = "to_" + version;
      try {
        PLLog.debug("Performing database upgrade for build " + version);

        // Get the version upgrade method and call it.
        Method versionUpgradeMethod;
        // The method is looked up by name and must be public with a single Data parameter, or
        // getMethod throws NoSuchMethodException.
        versionUpgradeMethod = UpgradeManager.class.getMethod(
                upgradeMethodName, Data.class);
        versionUpgradeMethod.invoke(this, db);

        // If the upgrade succeeded, mark it as done.
        databaseResetPref.edit().putBoolean(prefKey, true).apply();

      } catch (NoSuchMethodException exception) {
        PLLog.error("No such upgrade method: "
                + upgradeMethodName + "()");
        // Each failure stops the loop, so later upgrades never run on top of a failed one; the
        // failed build stays unmarked.
        upgradeFailed = true;
        break;
      } catch (IllegalAccessException exception) {
        PLLog.error("Not allowed to call upgrade method "
                + upgradeMethodName + "()", exception);
        upgradeFailed = true;
        break;
      } catch (InvocationTargetException exception) {
        PLLog.error("Error invoking upgrade method "
                + upgradeMethodName + "()", exception);
        upgradeFailed = true;
        break;
      }
    }

    // Mark the upgrade for this build as done.
    if (!upgradeFailed) {
      databaseResetPref.edit().putBoolean(PREFIX + PLUtil.getBuildNumber(),
              true).apply();
    }

    // Release the database to free resources.
    OpenHelperManager.releaseHelper();
  }

  /**
   * Of the versions in the database reset record keys, extract the highest
   * build number.
   */
  public Integer latestVersion(Set<String> resetKeys) {
    // For example "build_1904000" loses its six-character prefix and parses to 1904000.
    int prefixLength = PREFIX.length();
    List<Integer> versionNumbers = new ArrayList<>();
    for (String resetKey: resetKeys) {
      versionNumbers.add(Integer.parseInt(resetKey.substring(prefixLength)));
    }
    // Sorting and then reversing puts the highest build first, which get(0) returns; an empty set
    // would throw, but upgrade() returns early on empty prefs.
    Collections.sort(versionNumbers);
    Collections.reverse(versionNumbers);
    return versionNumbers.get(0);
  }

  /**
   * Remove all stream items.
   */
  public void to_1904000(Data db) {
    DatabaseUtil.deleteWhere("StreamItem", null);
  }
}
