package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;

import org.json.JSONArray;

/**
 * Shows one organization's or business's details: picture, name, status, description, and rows
 * for its address, phone, email, website and Facebook page that map, call, mail or open them. An
 * organization opened from a directory also links to its staff list.
 */
public class OrganizationInfo extends PLActivity {

    private static final String TAG = "OrganizationInfo";

    private Organization org;
    private int directoryID;
    private boolean isBusiness;

    @Override
    protected String getAnalyticsViewTitle() {
        return isBusiness ? "Business Info" : "Organization Info";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_info);

        directoryID = getIntent().getIntExtra("directoryID", 0);
        isBusiness = getIntent().getBooleanExtra("isBusiness", false);
        if (getIntent().hasExtra("org")) {
            org = (Organization) getIntent().getSerializableExtra("org");
            orgLoaded();
        } else {
            final int orgID = getIntent().getIntExtra("orgID", 0);
            org = DatabaseUtil.queryForId(Organization.class, orgID);
            if (org != null) {
                orgLoaded();
            } else {
                findViewById(R.id.organization_info_loading).setVisibility(View.VISIBLE);
                Organization.loadOrganizationsWithCompletion(TAG, new Organization.OrganizationsLoadedCallback() {
                    @Override
                    public void organizationsLoaded(@Nullable List<Organization> orgs) {
                        findViewById(R.id.organization_info_loading).setVisibility(View.GONE);
                        org = DatabaseUtil.queryForId(Organization.class, orgID);
                        if (org != null) {
                            orgLoaded();
                        } else {
                            showError(getString(R.string.unable_to_retrieve, PLUtil.getOrgLabel(false)));
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        Organization.cancelOrgLoadedCallback(TAG);
        super.onDestroy();
    }

    private void orgLoaded() {
        // Without a "title" extra (which PLActivity sets) the organization's name is the title.
        if (!getIntent().hasExtra("title")) {
            setTitle(org.getName());
        }

        NetworkImageView image = (NetworkImageView) findViewById(R.id.organization_info_image);
        image.setDefaultImageResId(R.drawable.organization_default);
        image.setErrorImageResId(R.drawable.organization_default);
        String imageUrl = PLUtil.validateString(org.getImage()) ? org.getImage() : org.getThumbnail();
        image.setImageUrl(PLUtil.validateString(imageUrl) ? imageUrl : null, NetworkUtil.getSharedImageLoader());

        ((TextView) findViewById(R.id.organization_info_name)).setText(org.getName());

        TextView statusView = (TextView) findViewById(R.id.organization_info_status);
        if (!isBusiness && PLUtil.validateString(org.getStatusName())) {
            statusView.setText(org.getStatusText());
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.organization_info_description);
        if (PLUtil.validateString(org.getDescription())) {
            descriptionView.setText(org.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        LinearLayout rows = (LinearLayout) findViewById(R.id.organization_info_rows);
        rows.removeAllViews();

        final String address = org.getAddress(false);
        if (PLUtil.validateString(address)) {
            addRow(rows, getString(R.string.Address), address, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.analyticsTrackEvent(OrganizationInfo.this, "Map");
                    PLUtil.viewAddress(org.getAddress(true), org.getName(), OrganizationInfo.this);
                }
            });
        }

        final String phone = org.getPhone();
        if (PLUtil.validateString(phone)) {
            addRow(rows, getString(R.string.Phone), phone, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.analyticsTrackEvent(OrganizationInfo.this, "Call");
                    PLUtil.callPhone(phone, OrganizationInfo.this);
                }
            });
        }

        if (PLUtil.validateString(org.getFax())) {
            addRow(rows, getString(R.string.organization_info_fax), org.getFax(), null);
        }

        final String email = org.getEmail();
        if (PLUtil.validateString(email)) {
            addRow(rows, getString(R.string.Email), email, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.analyticsTrackEvent(OrganizationInfo.this, "Email");
                    PLUtil.sendEmail(email, OrganizationInfo.this);
                }
            });
        }

        final String url = org.getUrl();
        if (PLUtil.validateString(url)) {
            addRow(rows, getString(R.string.organization_info_website), url, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.analyticsTrackEvent(OrganizationInfo.this, "Website");
                    PLUtil.visitWebsite(url, OrganizationInfo.this);
                }
            });
        }

        final String facebookUrl = org.getFacebookUrl();
        if (PLUtil.validateString(facebookUrl)) {
            addRow(rows, getString(R.string.organization_info_facebook), facebookUrl, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.analyticsTrackEvent(OrganizationInfo.this, "Facebook");
                    PLUtil.visitWebsite(facebookUrl, OrganizationInfo.this);
                }
            });
        }

        if (isBusiness && PLUtil.validateString(org.getTags())) {
            // A business's tags come as a JSON array of names (BusinessList).
            JSONArray tags = PLUtil.parseJsonArray(org.getTags());
            addRow(rows, getString(R.string.Categories), tags != null ? TextUtils.join(", ", PLUtil.stringListFromJSONArray(tags)) : org.getTags(), null);
        }

        // A directory the organization belongs to lists its staff.
        if (!isBusiness && directoryID != 0 && !Boolean.FALSE.equals(org.hasStaff())) {
            addRow(rows, getString(R.string.organization_info_staff), org.getName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(OrganizationInfo.this, OrganizationAccountList.class);
                    i.putExtra("orgID", org.getId());
                    i.putExtra("directoryID", directoryID);
                    i.putExtra("title", org.getName());
                    startActivity(i);
                }
            });
        }
    }

    private void addRow(LinearLayout rows, CharSequence label, CharSequence value, @Nullable View.OnClickListener listener) {
        View row = LayoutInflater.from(this).inflate(R.layout.organization_info_row, rows, false);
        ((TextView) row.findViewById(R.id.organization_info_row_label)).setText(label);
        ((TextView) row.findViewById(R.id.organization_info_row_value)).setText(value);
        if (listener != null) {
            row.setOnClickListener(listener);
        } else {
            row.setClickable(false);
        }
        rows.addView(row);
    }
}
