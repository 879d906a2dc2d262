/*
 * Shows scanned Wi-Fi networks as RecyclerView rows, and tapping a row expands it with an animated
 * height to reveal a password field and a connect button. Text typed into the field is copied into
 * the bound WifiNetwork by a per-bind TextWatcher, so the network object always holds the current
 * password. Connect attempts from the button or the keyboard's Done action are checked for a
 * required password and then handed to OnConnectListener. setListener must be called before the
 * RecyclerView creates any rows. Each row's expanded state is stored in network.connected, so a
 * recycled holder restores it when bound.
 */
package com.elnotra.piper.setup;

import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiNetworkViewHolder> {

    /**
     * Holds references to the caller's WifiNetwork objects in the adapter's own list, so passwords
     * typed into rows end up in the caller's objects. Replacing the caller's list later does not
     * change what is shown.
     */
    private final List<WifiNetwork> networks = new ArrayList<>();
    /**
     * Every holder gets its own final copy of this listener when it is created, so changing it
     * afterwards only affects rows created later.
     */
    private OnConnectListener listener;

    public void setListener(OnConnectListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole contents and redraws every row; no per-item change notifications are
     * sent.
     */
    public void setNetworks(List<WifiNetwork> networks) {
        this.networks.clear();

        this.networks.clear();
        this.networks.addAll(networks);
        notifyDataSetChanged();
    }

    @Override
    public WifiNetworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listrow_wifi_network,
                parent, false);
        // Fails fast because the holder stores the listener in a final field and has no way to
        // pick it up later.
        if (listener == null) {
            throw new IllegalStateException("WifiListAdapter attached to View before setListener "
                    + "was called");
        }
        return new WifiNetworkViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(WifiNetworkViewHolder holder, int position) {
        WifiNetwork network = networks.get(position);
        holder.bind(network);
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    /**
     * Encrypted networks are the ones treated as password-protected; this decides both whether the
     * field is shown and whether attemptConnect demands a non-empty password.
     */
    private static boolean requiresPassword(WifiNetwork network) {
        return network.hasEncryption();
    }

    public interface OnConnectListener {
        void onConnect(WifiNetwork network);
    }

    /**
     * A row is a header plus a details area; the holder listens for clicks on the whole row to
     * toggle the details.
     */
    public static class WifiNetworkViewHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener {
        private final View itemView;
        private final ImageView lockIcon;
        private final ImageView signalIcon;
        private final TextView nameText;
        private final EditText passwordField;
        private final Button connectButton;
        private final View headerView;
        private final View detailsView;
        private final OnConnectListener listener;
        /**
         * Set on the first click once the row's real height is known, and never reset; until then
         * both heights stay 0.
         */
        private boolean expanded = false;
        private int collapsedHeight = 0;
        private int expandedHeight = 0;
        private boolean detailsShown = false;
        private WifiNetwork network;
        private PasswordTextWatcher passwordWatcher;

        public WifiNetworkViewHolder(View itemView, OnConnectListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            detailsView = itemView.findViewById(R.id.wifi_network_details);
            headerView = itemView.findViewById(R.id.wifi_network_header);
            lockIcon = (ImageView) itemView.findViewById(R.id.wifi_network_lock);
            signalIcon = (ImageView) itemView.findViewById(R.id.wifi_network_signal);
            nameText = (TextView) itemView.findViewById(R.id.wifi_network_name);
            passwordField = (EditText) itemView.findViewById(R.id.wifi_network_password);
            connectButton = (Button) itemView.findViewById(R.id.ok_button);
            this.itemView = itemView;
        }

        /**
         * Switches the details on or off instantly, without animation, and only once heights have
         * been measured and the state actually changes. detailsShown is still recorded when
         * nothing is drawn, so the next click toggles from the requested state.
         */
        private void setDetailsVisible(boolean visible) {
            if (collapsedHeight != 0 && this.detailsShown != visible) {
                detailsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                itemView.getLayoutParams().height = visible ? expandedHeight : collapsedHeight;
                itemView.requestLayout();
            }
            detailsShown = visible;
        }

        /**
         * Holders are recycled, so everything here is reset per network; the text watcher is
         * replaced on each bind, so only the bound network receives typed text.
         */
        public void bind(WifiNetwork network) {
            this.network = network;
            nameText.setText(network.getEssid());
            // INVISIBLE rather than GONE keeps the lock's space, so names line up whether or not a
            // network is encrypted.
            lockIcon.setVisibility(network.hasEncryption() ? View.VISIBLE : View.INVISIBLE);
            // The signal drawable picks its image by level, so the quality value selects which
            // icon is shown.
            signalIcon.setImageLevel(network.getQuality());
            passwordField.setVisibility(requiresPassword(network) ? View.VISIBLE : View.INVISIBLE);

            // Keep the network's password in sync with what is typed into the field.
            if (passwordWatcher != null) {
                passwordField.removeTextChangedListener(passwordWatcher);
            }
            passwordField.setText(network.getPassword());
            passwordWatcher = new PasswordTextWatcher(network);
            passwordField.addTextChangedListener(passwordWatcher);
            // Clears an error message left on the field by a failed attempt on whichever network
            // this holder showed before.
            passwordField.setError(null);
            // attemptConnect reads the holder's current network when clicked, so the listener
            // needs no per-network state.
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptConnect();
                }
            });

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action connects; returning false for other actions leaves them
                    // to the default editor handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        attemptConnect();
                        handled = true;
                    }
                    return handled;
                }
            });
            // Restores the expanded or collapsed state last chosen for this network by onClick.
            setDetailsVisible(network.connected);
        }

        /**
         * Checks the password stored on the network, which the watcher keeps equal to the field
         * text. An encrypted network with an empty password shows an error on the field and does
         * not call the listener.
         */
        private void attemptConnect() {
            if (requiresPassword(network) && TextUtils.isEmpty(network.getPassword())) {
                String error = passwordField.getContext().getString(R.string
                        .setup_password_required_message);
                passwordField.setError(error);
            } else {
                listener.onConnect(network);
            }
        }

        @Override
        public void onClick(final View view) {

            // Heights are taken from the row as first drawn; for example, a 72 px row expands to
            // 144 px.
            if (!expanded) {
                collapsedHeight = view.getHeight();
                expandedHeight = collapsedHeight * 2;
                expanded = true;
            }

            ValueAnimator anim;
            // When expanding, the details become visible before the height grows so they are
            // revealed by it. When collapsing, they stay visible while the fade runs and are set
            // to GONE only when the fade ends.
            if (!detailsShown) {
                detailsShown = true;
                detailsView.setVisibility(View.VISIBLE);
                passwordField.requestFocus();
                anim = ValueAnimator.ofInt(collapsedHeight, expandedHeight);
            } else {
                detailsShown = false;
                anim = ValueAnimator.ofInt(expandedHeight, collapsedHeight);

                // fade the details out while the row collapses
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detailsView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                detailsView.startAnimation(alphaAnimation);
            }

            // Saves the new state on the network so that bind can restore it after recycling.
            network.connected = detailsShown;

            // Each animation frame writes the interpolated height into the row's layout params and
            // requests a new layout. The 200 ms height change runs alongside the system
            // short-duration fade.
            anim.setDuration(200);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = val;
                    view.requestLayout();
                }
            });
            anim.start();
        }
    }

    /**
     * Tied to one network for its whole life; after every edit it copies the full field text into
     * that network's password.
     */
    private static class PasswordTextWatcher implements TextWatcher {

        private final WifiNetwork network;

        private PasswordTextWatcher(WifiNetwork network) {
            this.network = network;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            network.setPassword(s.toString());
        }
    }
}
