/*
 * Hosts a two-page pager, with the generator fragment on page 0 and the scanner fragment on page
 * 1, and routes contacts between them and the system. A contact picked with the floating button,
 * or one shared into the app as a vCard stream, is fetched through Contact, added to the recent
 * list and passed to the generator fragment as JSON through IPCInterface.onMessage. A shared
 * contact is held in shareableContact until the generator calls onFragmentReady, because that
 * fragment's views must exist first. Text read by the scanner comes back through onMessage. It is
 * decoded into cacheContact and shown in a dialog whose buttons call or save that contact. The
 * recent list is loaded in onCreate and written back in onStop.
 */
package cherry.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cherry.constant.Constant;
import cherry.fragment.GeneratorFragment;
import cherry.fragment.ScannerFragment;
import cherry.ipc.FragmentListener;
import cherry.ipc.IPCInterface;
import cherry.model.Contact;
import cherry.smartcontactsharing.R;

/**
 * Handles the application itself and navigating across sections.
 */
public class MainActivity extends AppCompatActivity implements IPCInterface, FragmentListener {

    /**
     * Identifies the runtime permission batch requested in acquirePermissions.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 4435;
    /**
     * Matched in onActivityResult to recognise the result of the contact picker started by the
     * floating button.
     */
    private static final int PICK_CONTACT_CODE = 4321;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private FloatingActionButton fabSelectContact;
    private Button btnQrCall;

    /**
     * Contact decoded from the last scanned QR text. The call button does nothing while it is
     * null, and the save button then only closes the dialog.
     */
    private Contact cacheContact;
    /**
     * Built once in setContactActionLayout, which must run before onMessage shows this dialog or a
     * button dismisses it.
     */
    private AlertDialog alertDialog;
    private TextView textViewDialogName, textViewDialogNumber;

    /**
     * Contact received through an ACTION_SEND intent. It is kept until the generator fragment
     * reports ready, then cleared so its QR is shown only once.
     */
    private Contact shareableContact;

    /**
     * Dials the scanned number directly. The dialog is dismissed and the call started only when
     * CALL_PHONE is already granted; otherwise the click leaves the dialog open and does nothing.
     */
    private View.OnClickListener btnCallContact = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cacheContact != null) {
                String number = cacheContact.getPhoneNumber();
                Uri uri = Uri.parse("tel:" + number);
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
                if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    alertDialog.dismiss();
                    startActivity(callIntent);
                }
            }
        }
    };

    /**
     * Stores the scanned contact through Contact.save and confirms with a snackbar. The dialog is
     * closed in every case, even when no contact is cached.
     */
    private View.OnClickListener btnSaveContact = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cacheContact != null) {
                cacheContact.save(MainActivity.this);
                Snackbar.make(findViewById(R.id.main_content), "Contact Saved Successfully", Snackbar.LENGTH_LONG)
                        .setAction("Dismiss", new View.OnClickListener() {
                            // The Dismiss action needs no body, since tapping a snackbar action
                            // already closes the snackbar.
                            @Override
                            public void onClick(View view) {

                            }
                        })
                .show();
            }
            alertDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        fabSelectContact = (FloatingActionButton) findViewById(R.id.fab);

        // set action bar
        setSupportActionBar(toolbar);

        // set pager adapter
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // setup pager.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // sets events
        fabSelectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_PICK on the contacts URI lets the user choose a contact, and the chosen
                // data returns to onActivityResult under PICK_CONTACT_CODE.
                Intent it = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(it, PICK_CONTACT_CODE);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pick button belongs to the generator page, so it is shown on page 0 and
                // hidden on the scanner page 1.
                if (position == 0)
                    fabSelectContact.show();
                else if (position == 1) {
                    fabSelectContact.hide();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // setContactActionLayout builds the scan result dialog that onMessage later fills and
        // shows. deserializeRecent loads the saved recent contacts that the generator list
        // displays.
        acquirePermissions();
        setContactActionLayout();
        Contact.deserializeRecent(this);

        // check share action
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a share of type text/x-vcard is handled, and the contact URI is read from
        // EXTRA_STREAM.
        if (Intent.ACTION_SEND.equals(action)
                && type != null && type.equals("text/x-vcard")) {
                // No QR is generated here because the generator fragment's views may not exist
                // yet; onFragmentReady does that once they do.
                shareableContact = Contact.fetchContact(this, (Uri) intent.getExtras().get(Intent.EXTRA_STREAM));
            if (shareableContact == null) {
                Toast.makeText(this, "error while fetching contact.", Toast.LENGTH_SHORT).show();
            }
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The scan menu item switches to the scanner page 1, and any other item goes to the
        // default handling.
        if (item.getItemId() == R.id.scan) {
            this.mViewPager.setCurrentItem(1);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the recent contacts back so entries added while the activity ran are kept;
        // onCreate reads them again with deserializeRecent.
        Contact.serializeRecent(this);
    }

    @Override
    public void onBackPressed() {
        // Back from the scanner page returns to the generator page instead of leaving the
        // activity.
        if (mViewPager.getCurrentItem() == 1) {
            mViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored. fetchContact may return null, which generateQR reports with
        // a toast.
        if (requestCode == PICK_CONTACT_CODE && resultCode == RESULT_OK) {
            Contact c = Contact.fetchContact(this, data);
            generateQR(c);
        }
    }

    @Override
    public void onMessage(Object fragment, Intent data) {
        // The scanner sends the raw QR text under Constant.INTENT_QR_CONTENT. The pager moves to
        // page 0 before the dialog opens.
        if (fragment instanceof ScannerFragment) {
            // The dialog's name and number views are filled from the decoded contact before it is
            // shown, which relies on setContactActionLayout having run in onCreate.
            String content = data.getExtras().getString(Constant.INTENT_QR_CONTENT);
            cacheContact = Contact.deserialize(content);
            mViewPager.setCurrentItem(0);
            textViewDialogName.setText(cacheContact.getName());
            textViewDialogNumber.setText(cacheContact.getPhoneNumber());
            alertDialog.show();
            Log.d("Content: ", content);
        }
    }


    /**
     * Reports a null contact with a toast. Otherwise it adds the contact to the recent list and
     * hands its JSON to the generator fragment under INTENT_CONTACT_KEY.
     */
    private void generateQR(Contact c) {
        if (c == null) {
            Toast.makeText(this, "error while fetching contact.", Toast.LENGTH_SHORT).show();
        } else {
            Contact.addToRecent(c);
            // instantiateItem returns the generator fragment the fragment manager holds, also the
            // one it restored after the activity was recreated, rather than a new detached one.
            Fragment generatorFragment = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
            if (generatorFragment instanceof IPCInterface) {
                ((IPCInterface) generatorFragment).onMessage(this, new Intent().putExtra(Constant.INTENT_CONTACT_KEY, c.toJSON()));
            }
        }
    }

    /**
     * Builds the scan result dialog without showing it, wires its call and save buttons, and keeps
     * the name and number views that onMessage fills.
     */
    private void setContactActionLayout() {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(this);
        // Inflated with no parent because the dialog becomes the view's container.
        View dialogView = getLayoutInflater().inflate(R.layout.custom_layout_contact_actions, null);
        dialogBuilder.setView(dialogView);
        dialogView.findViewById(R.id.btnCallContact).setOnClickListener(btnCallContact);
        dialogView.findViewById(R.id.btnSaveContact).setOnClickListener(btnSaveContact);
        textViewDialogName = (TextView) dialogView.findViewById(R.id.textViewDialogName);
        textViewDialogNumber = (TextView) dialogView.findViewById(R.id.textViewDialogNumber);
        alertDialog = dialogBuilder.create();
    }

    /**
     * On API 23 and later, all six permissions are requested together on each onCreate. On older
     * versions this step is skipped and the manifest grants apply.
     */
    private void acquirePermissions() {
        String permissions[] = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onFragmentReady(Object caller) {
        if (caller instanceof GeneratorFragment) {
            if (shareableContact != null) {
                generateQR(shareableContact);
                shareableContact = null;
            }
        }
    }

    /**
     * Supplies the two pages: position 0 is the generator and position 1 is the scanner.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the fragment made for each position, indexed by page position, so getItem returns
         * the same instance if it is asked again.
         */
        private Fragment[] fragmentCache;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new Fragment[2];
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            // Creates a page's fragment on its first request. Positions other than 0 and 1 yield
            // null, and getCount's value of 2 keeps the pager from asking for them.
            switch (position) {
                case 0:
                    if (this.fragmentCache[position] == null) {
                        this.fragmentCache[position] = new GeneratorFragment();
                    }
                    fragment = this.fragmentCache[position];
                    break;
                case 1:
                    if(this.fragmentCache[position] == null) {
                        this.fragmentCache[position] = new ScannerFragment();
                    }
                    fragment = this.fragmentCache[position];
                    break;
                default: break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
