// Stand-in for the app's Cloud Functions (the server side behind FirebaseFunctions): computes each
// callable's answer from the stand-in database for the signed-in user, and writes its changes
// there. Every answer is the String "Ok" or an error text the app shows to the user as it is.
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CallableServer {
    private static final List<String> NAMES = Arrays.asList("createUser", "createUpline", "updateUserRateStatus",
            "requestPaymentPayPal", "requestPaymentGCash", "requestPaymentMaya", "requestPaymentLoad");
    // Points per payout unit, as the app prices its buttons.
    private static final double POINTS_PER_USD = 10000, POINTS_PER_PHP = 250;

    private static long lastKeyTime;

    private CallableServer() {
    }

    static String call(String name, Object data) {
        if (!NAMES.contains(name)) {
            // An unknown name throws IllegalArgumentException here, which HttpsCallableReference
            // turns into a failed task, unlike Firebase, where calling a function that is not
            // deployed fails with a FirebaseFunctionsException whose code is NOT_FOUND.
            throw new IllegalArgumentException("No callable function named " + name + ".");
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return "Please sign in first.";
        }
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        String uid = user.getUid();
        switch (name) {
            case "createUser":
                return createUser(root, uid, args);
            case "createUpline":
                return createUpline(root, uid, String.valueOf(args.get("referralCode")));
            case "updateUserRateStatus":
                root.child("userMembership").child(uid).child("isAppRated").setValue(1);
                return "Ok";
            case "requestPaymentPayPal":
                return requestPayment(root, uid, args, "paypal", POINTS_PER_USD);
            case "requestPaymentGCash":
                return requestPayment(root, uid, args, "gcash", POINTS_PER_PHP);
            case "requestPaymentMaya":
                return requestPayment(root, uid, args, "maya", POINTS_PER_PHP);
            default:
                return requestPayment(root, uid, args, "load", POINTS_PER_PHP);
        }
    }

    private static String createUser(DatabaseReference root, String uid, Map<?, ?> args) {
        Map<String, Object> member = new LinkedHashMap<>();
        for (String key : Arrays.asList("displayName", "emailAddress", "photoUri", "referralCode", "uuid")) {
            member.put(key, args.get(key));
        }
        member.put("balance", 0);
        member.put("isActive", 1);
        member.put("isGCashAvailable", 1);
        root.child("userMembership").child(uid).setValue(member);
        return "Ok";
    }

    private static String createUpline(DatabaseReference root, String uid, String referralCode) {
        Object uplineUid = root.child("referralCodes").child(referralCode).child("userId").readNow().getValue();
        if (uplineUid == null) {
            return "Invalid invitation code.";
        }
        if (uid.equals(uplineUid)) {
            return "You cannot use your own invitation code.";
        }
        for (DataSnapshot downlines : root.child("userDownlines").readNow().getChildren()) {
            if (downlines.child(uid).exists()) {
                return "You already entered an invitation code.";
            }
        }
        long now = System.currentTimeMillis();
        Map<String, Object> downline = new LinkedHashMap<>();
        downline.put("memberDate", now);
        downline.put("reversedCreateDate", -now);
        root.child("userDownlines").child(String.valueOf(uplineUid)).child(uid).setValue(downline);

        DataSnapshot variables = root.child("variables").readNow();
        addToBalance(root, uid, number(variables.child("rewardUplinePoints")));
        if (number(variables.child("isReferAndEarnAvailable")) == 1) {
            addToBalance(root, String.valueOf(uplineUid), number(variables.child("referAndEarnPoints")));
        }
        return "Ok";
    }

    /** Shared by the four payment callables; pointsPerUnit converts points to the payout's currency. */
    private static String requestPayment(DatabaseReference root, String uid, Map<?, ?> args,
                                         String modeOfPayment, double pointsPerUnit) {
        int points = Integer.parseInt(String.valueOf(args.get("pointsEquivalent")));
        long balance = number(root.child("userMembership").child(uid).child("balance").readNow());
        if (balance < points) {
            return "Insufficient balance.";
        }
        addToBalance(root, uid, -points);

        long now = System.currentTimeMillis();
        Map<String, Object> payment = new LinkedHashMap<>();
        payment.put("amount", points / pointsPerUnit);
        payment.put("modeOfPayment", modeOfPayment);
        payment.put("name", text(args, "name"));
        payment.put("mobileNumber", text(args, "mobileNumber"));
        payment.put("payPalEmailAddress", text(args, "payPalEmailAddress"));
        payment.put("status", -1);
        payment.put("isAudited", 0);
        payment.put("remarks", "Request received");
        payment.put("createDate", now);
        root.child("userPayments").child(uid).child(newKey(now)).setValue(payment);
        return "Ok";
    }

    private static void addToBalance(DatabaseReference root, String uid, long points) {
        DatabaseReference balance = root.child("userMembership").child(uid).child("balance");
        balance.setValue(number(balance.readNow()) + points);
    }

    /** A stored number, or 0 when the value is missing or not a number. */
    private static long number(DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /** An argument as text, or "" when the callable was not given it. */
    private static String text(Map<?, ?> args, String key) {
        Object value = args.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** A unique key that sorts after every earlier one: "-" and a 13-digit, strictly rising time. */
    private static String newKey(long now) {
        lastKeyTime = Math.max(now, lastKeyTime + 1);
        return String.format(Locale.US, "-%013d", lastKeyTime);
    }
}
