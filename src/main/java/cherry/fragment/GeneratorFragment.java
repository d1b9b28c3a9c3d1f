/*
 * Shows the recent contacts list on the generator page and turns a contact into a QR code shown in
 * a dialog. MainActivity passes a contact's JSON through onMessage, which shifts the cached row
 * views by one and refreshes the list before generating, and tapping a list row regenerates that
 * contact's code. QRGenerator reports the bitmap or an error through onGenerateListener, and the
 * image is cleared when the dialog closes. Null entries in the recent list become ad rows that
 * take their ad unit ids from a round-robin RecycleQueue, and each built row view is cached by
 * position in ViewHolderList. Once its views exist, the fragment calls onFragmentReady on a
 * FragmentListener host.
 */
package cherry.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cherry.activity.MainActivity;
import cherry.constant.Constant;
import cherry.ipc.FragmentListener;
import cherry.ipc.IPCInterface;
import cherry.model.Contact;
import cherry.smartcontactsharing.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.LinkedList;

import qr.QRGenerator;

/**
 *  using ABC to check if ad is loaded.
 *
 */
public class GeneratorFragment extends Fragment implements IPCInterface {

    /**
     * Views of the QR dialog. They are found once in setupQRLayout and refilled by generateQR for
     * each contact.
     */
    private TextView textViewQrName, textViewQRPhone, textViewQrFirstLetter;
    private Button btnQrCall;
    private QRGenerator qrGenerator;
    private AlertDialog alertDialog;
    private ImageView imgQRCode;
    /**
     * notifyDataSetChanged must follow any change to the recent contacts list for the rows to
     * redraw.
     */
    private ArrayAdapter<Contact> recentContactsAdapter;

    /**
     * Ad unit ids handed out in turn by RecycleQueue to the banner and to each ad row.
     */
    private final String[] adUnitIds = new String[]{
            "ca-app-pub-0000000000000000/0000000000",
            "ca-app-pub-0000000000000000/0000000000",
            "ca-app-pub-0000000000000000/0000000000",
    };

    /**
     * Built row view per list position, where null means the row has not been built yet. It must
     * keep the same length and order as the recent contacts list, or rows show the wrong contact.
     */
    private ViewHolderList viewHolderList;
    /**
     * Cycles through adUnitIds. With three ids, the banner takes the first, the next ad rows take
     * the second and third, and then the first comes round again.
     */
    private RecycleQueue recycleQueue;

    AdView adView;

    /**
     * Puts the generated bitmap into the dialog's image view, or shows the error message in a
     * toast.
     */
    private QRGenerator.OnGenerateListener onGenerateListener = new QRGenerator.OnGenerateListener() {
        @Override
        public void onGenerated(Bitmap bmp) {
            imgQRCode.setImageBitmap(bmp);
        }

        @Override
        public void onError(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is backed by Contact.getRecentContacts() itself, so a list position
            // indexes it directly. Ad rows are null there and have no code to show.
            Contact contact = Contact.getRecentContacts().get(position);
            if (contact != null) {
                generateQR(contact.toJSON());
            }
        }
    };

    /**
     * Resets the image when the dialog closes, so the previous code is not seen while the next one
     * is generated.
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            imgQRCode.setImageResource(R.drawable.transparent);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_generator, container, false);

        final ListView lvRecentContacts = (ListView) rootView.findViewById(R.id.listViewRecentContacts);
        // The generator and the dialog views must exist before onFragmentReady at the end, since
        // the host may call onMessage from inside that call.
        qrGenerator = new QRGenerator(getContext());

        // Its size is taken from the recent contacts list at this point, so that list must already
        // be loaded.
        viewHolderList = new ViewHolderList();
        recycleQueue = new RecycleQueue(adUnitIds);

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.adLayout);
        // Banner above the list. Its container stays GONE until the ad loads, so no empty space
        // shows if loading fails.
        final NativeExpressAdView mAdView = new NativeExpressAdView(linearLayout.getContext());
        // Full width, with a height of 80dp.
        mAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 80));
        // Takes the first id from the queue, and the list's ad rows continue the rotation from
        // there.
        mAdView.setAdUnitId(recycleQueue.poll());
        linearLayout.setVisibility(View.GONE);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        linearLayout.addView(mAdView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("ABC", "Loaded");
                // Only a successful load makes the container visible. A failure leaves it GONE and
                // is just logged.
                linearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("ABC", "Failed");
                super.onAdFailedToLoad(errorCode);
            }
        });
        mAdView.loadAd(adRequestBuilder.build());


        recentContactsAdapter = new ArrayAdapter<Contact>(
                getContext(),
                R.layout.custom_layout_history_items,
                Contact.getRecentContacts()
        ) {
            @NonNull
            @Override
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                ViewHolder holder;
                View itemView;

                if (getItem(position) == null) {
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.custom_layout_native_ad, parent, false);
                    if (viewHolderList.get(position) != null) {
                        itemView = (View) viewHolderList.get(position);
                    } else {
                        // Each ad row gets its own ad view, hidden until loaded. The row is then
                        // cached, so an ad is requested only once per position.
                        LinearLayout layout = (LinearLayout)itemView.findViewById(R.id.adLayout);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        final NativeExpressAdView mNativeExpressAdView = new NativeExpressAdView(getContext());

                        mNativeExpressAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 80));
                        mNativeExpressAdView.setAdUnitId(recycleQueue.poll());
                        mNativeExpressAdView.setVisibility(View.GONE);

                        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                        layout.addView(mNativeExpressAdView);
                        mNativeExpressAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                Log.d("ABC", "Loaded");
                                mNativeExpressAdView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                Log.d("ABC", "Failed");
                                super.onAdFailedToLoad(errorCode);
                            }
                        });
                        mNativeExpressAdView.loadAd(adRequestBuilder.build());

                        viewHolderList.replace(position, itemView);
                    }
                } else {
                    // A contact row already built for this position is returned as it is, so its
                    // text is not refreshed.
                    if (viewHolderList.get(position) != null) {
                        itemView = (View) viewHolderList.get(position);
                    } else {
                        holder = new ViewHolder();
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.custom_layout_history_items, parent, false);
                        // The contact's fields are copied into the row's views only here. This is
                        // why onMessage shifts the cache when the list grows.
                        holder.setId(getItem(position).getId())
                                .setTvName((TextView)itemView.findViewById(R.id.textViewName))
                                .setTvNumber((TextView)itemView.findViewById(R.id.textViewNumber))
                                .setTvDate((TextView)itemView.findViewById(R.id.textViewDate))
                                .setTvTime((TextView)itemView.findViewById(R.id.textViewTime))
                                .setTvLabel((TextView)itemView.findViewById(R.id.textViewLabel));

                        holder.getTvName().setText(getItem(position).getName());
                        holder.getTvNumber().setText(getItem(position).getPhoneNumber());
                        holder.getTvDate().setText(getItem(position).getDate());
                        // The label shows the first letter of the name, so the name must not be
                        // empty. SRC_ATOP tints only the pixels the background already draws,
                        // using the contact's color.
                        holder.getTvLabel().setText(getItem(position).getName().substring(0, 1));
                        holder.getTvTime().setText(getItem(position).getTime());
                        holder.getTvLabel().getBackground().setColorFilter(getItem(position).getColor(), PorterDuff.Mode.SRC_ATOP);
                        viewHolderList.replace(position, itemView);
                    }
                }
                return itemView;
            }
        };
        // The dialog must exist before the host is told the fragment is ready.
        setupQRLayout();
        lvRecentContacts.setAdapter(recentContactsAdapter);
        lvRecentContacts.setOnItemClickListener(onItemClickListener);

        // MainActivity uses this signal to show the QR code for a contact shared into the app.
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onFragmentReady(this);
        }

        return rootView;
    }

    /**
     * Builds the QR dialog once per view creation and keeps its views, which generateQR refills
     * for each contact.
     */
    private void setupQRLayout() {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(getContext());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_layout_qrcode, null);
        dialogBuilder.setView(dialogView);

        textViewQrName = (TextView) dialogView.findViewById(R.id.textViewQrName);
        textViewQRPhone = (TextView) dialogView.findViewById(R.id.textViewQrPhone);
        textViewQrFirstLetter = (TextView) dialogView.findViewById(R.id.textViewQrFirstLetter);
        btnQrCall = (Button) dialogView.findViewById(R.id.btnQrCall);
        imgQRCode = (ImageView) dialogView.findViewById(R.id.imageViewQRCode);

        alertDialog = dialogBuilder.create();
        alertDialog.setOnDismissListener(onDismissListener);
    }

    @Override
    public void onMessage(Object caller, Intent data) {
        // Only messages from MainActivity are handled, and the contact arrives as JSON under
        // INTENT_CONTACT_KEY.
        if (caller instanceof MainActivity) {
            // keep the cached views aligned with the recent contacts list
            viewHolderList.add(0, null);
            // Inserting null at index 0 shifts every cached row down by one, so the row at
            // position 0 is built fresh on the next draw.
            recentContactsAdapter.notifyDataSetChanged();
            generateQR(data.getExtras().getString(Constant.INTENT_CONTACT_KEY));
        }
    }

    /**
     * Decodes the JSON, fills the dialog's name, number and initial, rebinds the call button to
     * this contact, then starts generation and shows the dialog. The image is set whenever
     * onGenerateListener receives the bitmap.
     */
    private void generateQR(String content) {
        final Contact c = Contact.deserialize(content);
        textViewQrName.setText(c.getName());
        textViewQRPhone.setText(c.getPhoneNumber());
        textViewQrFirstLetter.setText(c.getName().substring(0, 1));
        // A new listener is set for each contact so the button dials the contact currently shown.
        // It does nothing unless CALL_PHONE is granted.
        btnQrCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = c.getPhoneNumber();
                Uri uri = Uri.parse("tel:" + number);
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                }
            }
        });
        qrGenerator.generate(content, onGenerateListener);
        alertDialog.show();
    }

    private class ViewHolderList extends ArrayList<Object> {

        /**
         * Starts with one null per recent contact, so its positions line up with the adapter's.
         */
        public ViewHolderList() {
            for (int i = 0 ; i < Contact.getRecentContacts().size() ; i++) {
                this.add(null);
            }
        }
        /**
         * Overwrites one slot by removing and re-adding at the same index, so the position must
         * already exist. For example, replace(2, v) on a list of size 3 keeps size 3 and puts v at
         * index 2.
         */
        public void replace(int position, Object o) {
            this.remove(position);
            this.add(position, o);
        }
    }

    /**
     * Groups the text views of one contact row and is filled once when getView builds that row.
     */
    private class ViewHolder {
        private int id;
        private TextView tvName;
        private TextView tvNumber;
        private TextView tvDate;
        private TextView tvTime;
        private TextView tvLabel;

        public ViewHolder setId(int id) {
            this.id = id;
            return this;
        }

        public ViewHolder setTvName(TextView tvName) {
            this.tvName = tvName;
            return this;
        }

        public ViewHolder setTvNumber(TextView tvNumber) {
            this.tvNumber = tvNumber;
            return this;
        }

        public ViewHolder setTvDate(TextView tvDate) {
            this.tvDate = tvDate;
            return this;
        }

        public ViewHolder setTvTime(TextView tvTime) {
            this.tvTime = tvTime;
            return this;
        }

        public ViewHolder setTvLabel(TextView tvLabel) {
            this.tvLabel = tvLabel;
            return this;
        }

        public int getId() {
            return this.id;
        }

        public TextView getTvName() {
            return tvName;
        }

        public TextView getTvNumber() {
            return tvNumber;
        }

        public TextView getTvDate() {
            return tvDate;
        }

        public TextView getTvTime() {
            return tvTime;
        }

        public TextView getTvLabel() {
            return tvLabel;
        }
    }

    /**
     * Queue of ad unit ids that poll never empties.
     */
    private class RecycleQueue extends LinkedList<String> {

        public RecycleQueue(String[] adUnitIds) {
            for (String adUnitId : adUnitIds) {
                super.offer(adUnitId);
            }
        }

        // rotates the head to the tail so ids are handed out round-robin
        @Override
        public String poll() {
            // With ids A, B, C, poll returns A and leaves the queue as B, C, A.
            String head = super.poll();
            super.offer(head);
            return head;
        }
    }
}
