/*
 * Shows a full-screen modal that cannot be dismissed by tapping outside it. It holds a purchase
 * button colored after the current bookmark, a later button and a close button. The purchase
 * button calls confirmPurchase; any other click, and any dialog cancel, calls cancelRequest. The
 * fragment registers on the event bus in its constructor and unregisters in onDestroy.
 * PurchaseProductsUpdateEvent refreshes the price in the purchase label.
 */
package fr.calravex.phallaina.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.PurchaseController;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.events.PurchaseProductsUpdateEvent;
import fr.calravex.phallaina.utils.UIHelper;
import fr.calravex.phallaina.views.PHButton;

/**
 * Simple vertical modal enabling paywall triggering.
 */
public class PurchaseControlFragment extends DialogFragment implements View.OnClickListener {





    /**
     * Observed events
     */
    private EventBus bus = EventBus.getDefault();



    private PHButton btnPurchase;
    private PHButton btnCancel;
    private Button btnClose;

    /**
     * Holds the dialog built in onCreateDialog; dismiss acts on it directly.
     */
    private Dialog mDialog;

    public PurchaseControlFragment() {
        super();


        // register to events
        bus.register(this);
    }

    @Override
    public void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }





    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        mDialog.setCancelable(false);
        // DialogFragment applies its own flag to the dialog later, so it is cleared as well.
        setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        // Inflated with no parent, because the view becomes the dialog's content below.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_purchase_control, null);

        int colorIndex = StoryController.get().getBookmark().getColorIndex();

        btnPurchase = (PHButton)view.findViewById(R.id.buttonPaywallPurchase);
        btnPurchase.setOnClickListener(this);
        btnPurchase.setBookmarkColor(UIHelper.colorValueForIndex(colorIndex), true);
        btnPurchase.setTextColor(UIHelper.textColorValueForIndex(colorIndex));
        btnPurchase.setWidth(UIHelper.dpToPx(300));
        btnPurchase.setEnabled(true);

        // Sets the label now; later product updates set it again through the event handler.
        updatePurchaseLabel();


        btnCancel = (PHButton)view.findViewById(R.id.buttonPaywallLater);
        btnCancel.setOnClickListener(this);
        btnCancel.setEnabled(true);
        btnCancel.setHasBorder(true);
        UIHelper.setButtonText(btnCancel, UIHelper.localize(R.string.inapp_view_cancel), true);
        btnCancel.setWidth(UIHelper.dpToPx(300));
        btnCancel.setBorderColor(PhallainaActivity.get().getResources().getColor(R.color.darkgray));
        btnCancel.setTextColor(PhallainaActivity.get().getResources().getColor(R.color.lightgray));


        this.btnClose = (Button)view.findViewById(R.id.purchase_close);

        this.btnClose.setOnClickListener(this);

        Drawable closeImg = PhallainaActivity.get().getResources().getDrawable(R.drawable.button_close);

        if(closeImg != null) {
            // setCompoundDrawables uses the drawable's own bounds, so a 13dp square is set before
            // the icon is placed above the text.
            closeImg.setBounds(0, 0, UIHelper.dpToPx(13), UIHelper.dpToPx(13));

            this.btnClose.setCompoundDrawables(null, closeImg, null, null);

            float topPadding = UIHelper.dpToPx(16);
            // The 16dp top padding pushes the icon down from the button's top edge.
            this.btnClose.setPadding(0, (int)topPadding, 0, 0);
        }





        // show it
        mDialog.setTitle(null);
        mDialog.setContentView(view);
        mDialog.show();

        return mDialog;
    }

    @Override public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Both dimensions MATCH_PARENT make the dialog window fill the screen once started.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    /**
     * Posted to the UI thread so it can also be called from the bus handler. A non-empty price is
     * appended after " - "; for example "2.99" shows the buy label followed by " - 2.99". A null
     * or empty price leaves the buy label alone.
     */
    private void updatePurchaseLabel() {

        PhallainaActivity.get().runOnUiThread(new Runnable() {
            public void run() {


                String productPrice = PurchaseController.get().getProductFormattedPrice();

                if(productPrice != null && !productPrice.isEmpty())
                    UIHelper.setButtonText(btnPurchase, UIHelper.localize(R.string.inapp_view_buyproduct) + " - " + productPrice, false);
                else
                    UIHelper.setButtonText(btnPurchase, UIHelper.localize(R.string.inapp_view_buyproduct), false);
            }
        });
    }



    public void dismiss() {
        mDialog.dismiss();
    }





    @Override public void onClick(View v) {

        // Only the purchase button confirms; the later and close buttons both fall through to
        // cancelRequest.
        if(v == btnPurchase) {

            PurchaseController.get().confirmPurchase();
        }
        else {
            PurchaseController.get().cancelRequest();
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        // A cancel from the dialog itself ends the request the same way as the later and close
        // buttons.
        PurchaseController.get().cancelRequest();
    }




    /**
     * Call-backs
     */




    public void onEvent(PurchaseProductsUpdateEvent e) {
        // Refreshes the label so that a price that arrives after the dialog is shown appears in
        // it.
        updatePurchaseLabel();
    }





}
