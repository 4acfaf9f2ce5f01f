package net.dorrilin.common;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;

import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * Utility base class for those screens that need to be aware of directory and org info to function.
 */
public abstract class PLDirectoryActivity extends PLActivity {
    /**
     * A 0 id from missing extras means there is nothing to load at that level.
     */
    protected int directoryID;
    protected int orgID;
    protected Directory directory;
    protected Organization org;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        directoryID = getIntent().getIntExtra("directoryID", 0);
        orgID = getIntent().getIntExtra("orgID", 0);
    }

    @Override
    protected void onDestroy() {
        // The tag must match the one passed when loading organizations.
        Organization.cancelOrgLoadedCallback("PLDirectoryActivity");
        super.onDestroy();
    }

    /**
     * Calls super.onStart again, so onStart side effects run a second time.
     */
    protected void setup() {
        super.onStart();
        showLoading(true);
        if (orgID == 0) {
            // No organization to load, so continue as if organizations were loaded.
            organizationsLoaded(null);
        } else {
            // If organization wasn't found, load it.
            if (org == null) {
                initOrg(true);
            }
            // If the org must be loaded, organizationsLoaded continues the chain later instead.
            if (org != null) {
                // We have an organization to work with, so proceed with determining directory info.
                loadDirectory();
            }
        }
    }

    private void initOrg(boolean loadIfNeeded) {
        org = DatabaseUtil.queryForId(Organization.class, orgID);
        if (loadIfNeeded && org == null) {
            Organization.loadOrganizationsWithCompletion("PLDirectoryActivity", this);
        }
    }

    @Override
    public void organizationsLoaded(@Nullable List<Organization> orgs) {
        // No reload here, so a still-missing org will not loop; org may stay null.
        initOrg(false);
        loadDirectory();
    }

    private void loadDirectory() {
        if (directoryID == 0) {
            directoryLoaded();
        } else {
            // Directory has been set, so proceed with screen setup.
            if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID)) {
                directory = DatabaseUtil.queryForId(Directory.class, directoryID);
            }

            if (directory == null) {
                // Get the contents of a directory
                Api.DirectoryGet(directoryID, new VolleyListener<JSONObject>(this) {
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        PLDirectoryActivity.this.showError(getString(R.string.unable_to_retrieve, "directory information"));
                    }

                    public void onResponse(JSONObject jsonObject) {
                        super.onResponse(jsonObject);
                        directory = Directory.fromJSON(jsonObject);

                        // The update time is recorded only if saving worked, so a failed save is
                        // fetched again next time.
                        if (DatabaseUtil.createOrUpdate(directory)) {
                            PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, directoryID);
                        }

                        directoryLoaded();
                    }
                });
            } else {
                directoryLoaded();
            }
        }
    }

    /**
     * Runs once the directory is ready; it also runs with a null directory when directoryID is 0.
     */
    protected void directoryLoaded() {}
}
