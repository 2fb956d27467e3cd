/*
 * Shows a paged list of the people a user has referred, read from the Firebase Realtime Database
 * under userDownlines/<userId>. Loading runs as a chain of one-shot reads. The child count sizes
 * the adapter and the count label. A read ordered by reversedCreateDate then finds the lowest
 * value to start from. Then loadDownlines fetches up to LIMIT entries from that point and, for
 * each one, makes a userMembership read that appends a UserReferral to the shared list. The
 * nextStartDate field carries the paging position from one load to the next load-more click, and
 * onDestroy detaches the stored listeners.
 */
package com.teltezo.lovelyplants;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.lovelyplants.adapters.ReferralAdapter;
import com.teltezo.lovelyplants.listeners.LoadMoreClickListener;
import com.teltezo.lovelyplants.models.UserReferral;
import com.teltezo.lovelyplants.utilities.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ReferralActivity extends AppCompatActivity implements LoadMoreClickListener {

    /**
     * Backing list shared with the adapter; only the membership callbacks add to it, and each add
     * is followed by notifyDataSetChanged.
     */
    private List<UserReferral> userReferralList;
    /**
     * Each listener and query pair below is assigned query first, then listener, so a non-null
     * listener means its query is set too, which the guards in onDestroy rely on.
     */
    private ValueEventListener totalItemsListener;
    private Query totalItemsQuery;
    private ValueEventListener startDateListener;
    private Query startDateQuery;
    private ValueEventListener downlinesListener;
    private Query downlinesQuery;
    private ValueEventListener userMembershipListener;
    private Query userMembershipQuery;
    /**
     * Page size; loadDownlines reads one child past it only to learn where the next page starts.
     */
    private static final int LIMIT = 20;
    /**
     * After a load that found more than LIMIT children, holds the reversedCreateDate of the first
     * child not shown, where the next load starts; after a shorter load it is 0.
     */
    private long nextStartDate;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    private String userId;
    /**
     * Created only once the child count arrives, so it is null until the first read completes.
     */
    ReferralAdapter referralAdapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView textViewNoReferrals, textViewReferralCountLabel, textViewReferralCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_referral);

        recyclerView = findViewById(R.id.activity_referral_recyclerview);
        progressBar = findViewById(R.id.activity_referral_progressbar);
        textViewNoReferrals = findViewById(R.id.activity_referral_textview_no_referrals);
        textViewReferralCountLabel = findViewById(R.id.activity_referral_textview_label);
        textViewReferralCount = findViewById(R.id.activity_referral_textview_referral_count);

        // userId becomes an empty string when the extras lack the key, and stays null when there
        // are no extras at all.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId", "");
        }

        // Only the spinner shows at first; the count and its label are revealed by the first
        // membership response.
        progressBar.setVisibility(View.VISIBLE);
        textViewNoReferrals.setVisibility(View.GONE);
        textViewReferralCount.setVisibility(View.GONE);
        textViewReferralCountLabel.setVisibility(View.GONE);

        // get reference to the database root
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();
        userReferralList = new ArrayList<>();
        // Starts the chain getTotalItems, then getStartDate, then loadDownlines.
        getTotalItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each guard checks a listener that is only assigned right after its query, so the paired
        // query is never null when it is used here.
        if (totalItemsListener != null) {
            totalItemsQuery.removeEventListener(totalItemsListener);
        }
        if (startDateListener != null) {
            startDateQuery.removeEventListener(startDateListener);
        }
        if (downlinesListener != null) {
            downlinesQuery.removeEventListener(downlinesListener);
        }
    }

    private void getTotalItems() {
        totalItemsQuery = mFirebaseDatabase.child("userDownlines").child(userId);
        totalItemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // One child per referral, so the child count is the total shown in the label and
                // passed to the adapter.
                int totalDownlines = (int)dataSnapshot.getChildrenCount();

                // Setup recyclerview adapter
                referralAdapter = new ReferralAdapter(ReferralActivity.this, new LoadMoreClickListener() {
                    @Override
                    public void onLoadMoreClick() {
                        loadDownlines(ReferralActivity.this, userId, nextStartDate);
                    }
                }, userReferralList, totalDownlines);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ReferralActivity.this);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(referralAdapter);

                // With no referrals the chain ends here: the spinner is hidden, the empty message
                // is shown, and no further reads are made.
                if (totalDownlines == 0) {
                    progressBar.setVisibility(View.GONE);
                    textViewNoReferrals.setVisibility(View.VISIBLE);
                } else {
                    textViewReferralCount.setText(StringUtils.formatStr(totalDownlines, "#,###"));
                    getStartDate();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ReferralActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        totalItemsQuery.addListenerForSingleValueEvent(totalItemsListener);
    }

    /**
     * Reads the whole ordered node but uses only its first child, the one with the lowest
     * reversedCreateDate, as the start of the first page.
     */
    private void getStartDate() {
        startDateQuery = mFirebaseDatabase.child("userDownlines").child(userId)
            .orderByChild("reversedCreateDate");
        startDateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot jsonData : dataSnapshot.getChildren()) {
                    // Reset before parsing so a non-numeric value starts the first page at 0.
                    nextStartDate = 0;

                    try {
                        // String.valueOf turns a missing value into the text "null", which fails
                        // to parse and leaves 0.
                        nextStartDate = Long.parseLong(String.valueOf(jsonData.child("reversedCreateDate").getValue()));
                    } catch (NumberFormatException e) {}

                    // Load downlines
                    loadDownlines(ReferralActivity.this, userId, nextStartDate);
                    break;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ReferralActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        startDateQuery.addListenerForSingleValueEvent(startDateListener);
    }

    /**
     * Reads children ordered by reversedCreateDate from startDate inclusive. For example, with 45
     * children the first call shows children 1 to 20 and stores child 21's value. A load-more
     * click starts there and shows 21 to 40, storing child 41's value. The next click shows 41 to
     * 45 and, finding no 21st child, leaves nextStartDate at 0.
     */
    private void loadDownlines(Context context, String uid, long startDate) {
        downlinesQuery = mFirebaseDatabase.child("userDownlines").child(uid)
            .orderByChild("reversedCreateDate")
            .startAt(startDate);
        downlinesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int counter = 0;

                for (DataSnapshot jsonData : dataSnapshot.getChildren()) {
                    counter++;

                    // The child at position LIMIT + 1 is not shown; because startAt is inclusive,
                    // it becomes the first child of the next page.
                    if (counter == LIMIT + 1) {

                        // Set next start date
                        try {
                            nextStartDate = Long.parseLong(String.valueOf(jsonData.child("reversedCreateDate").getValue()));
                        } catch (NumberFormatException e) {
                            nextStartDate = 0;
                        }

                        break;
                    }

                    // Cleared for each shown child so that a page with LIMIT or fewer children
                    // ends with nextStartDate at 0.
                    nextStartDate = 0;

                    // Query for user info
                    userMembershipQuery = mFirebaseDatabase.child("userMembership").child(jsonData.getKey());
                    // Membership reads are issued for the whole page at once, and each appends in
                    // its own callback, so list order follows the order the responses arrive.
                    userMembershipListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            UserReferral userReferral = new UserReferral();

                            String displayName = String.valueOf(dataSnapshot.child("displayName").getValue());
                            String membershipType = String.valueOf(dataSnapshot.child("membershipType").getValue());
                            long dateMember = 0;

                            try {
                                // memberDate is read from the downline entry captured from the
                                // outer loop, not from the membership snapshot; a missing or
                                // non-numeric value leaves 0.
                                dateMember = Long.parseLong(String.valueOf(jsonData.child("memberDate").getValue()));
                            } catch (NumberFormatException e) {}

                            userReferral.setType(membershipType);
                            userReferral.setName(displayName);
                            userReferral.setDateMember(dateMember);

                            DataSnapshot photoUriDataSnapshot = dataSnapshot.child("photoUri");
                            // A missing photoUri is stored as an empty string instead of the text
                            // "null" that String.valueOf would give.
                            if (photoUriDataSnapshot.exists()) {
                                userReferral.setPhotoUri(String.valueOf(photoUriDataSnapshot.getValue()));
                            } else {
                                userReferral.setPhotoUri("");
                            }

                            // Runs on every response but only changes the views on the first.
                            progressBar.setVisibility(View.GONE);
                            textViewReferralCount.setVisibility(View.VISIBLE);
                            textViewReferralCountLabel.setVisibility(View.VISIBLE);
                            userReferralList.add(userReferral);
                            referralAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed membership read only shows a toast; the spinner is left as
                            // it is.
                            Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    };
                    userMembershipQuery.addListenerForSingleValueEvent(userMembershipListener);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ReferralActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        downlinesQuery.addListenerForSingleValueEvent(downlinesListener);
    }

    /**
     * Same behaviour as the adapter's callback: loads the page starting at nextStartDate.
     */
    @Override
    public void onLoadMoreClick() {
        // Load downlines
        loadDownlines(ReferralActivity.this, userId, nextStartDate);
    }
}
