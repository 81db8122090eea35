/*
 * Runs a screen for browsing theme packs and their themes, previewing each theme on a drawn
 * calculator mock-up, and buying packs through the Play Billing library. Every visual is a
 * ButtonNode or StyledShape added to one ThemePickerOverlay in onCreate, and the other methods
 * reach them by list position, so the add order is a contract. applyTheme loads a theme's colours
 * into fields, and updateColors pushes them either to the preview (live) or to the picker's own
 * controls, which follow the saved theme. Clicks arrive at onButtonClick and are routed by node
 * type. Purchases come back through onPurchasesUpdated, and finish returns the saved theme to the
 * caller.
 */
package com.soldelin.physicalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;

public final class ThemePickerActivity extends AppCompatActivity implements PurchasesUpdatedListener {

  public void setPackCode(String packCode) { this.packCode = packCode; }

  public String getPackCode() { return packCode; }

  public void setSavedTheme(String savedTheme) { this.savedTheme = savedTheme; }

  public String getSavedTheme() { return savedTheme; }

  public void setOwnedPacks(ArrayList<String> ownedPacks) { this.ownedPacks = ownedPacks; }

  /**
   * Hands out the live list rather than a copy; the billing setup callback appends owned skus to
   * it through this getter.
   */
  public ArrayList<String> getOwnedPacks() { return ownedPacks; }

  public int getMainColor() { return mainColor; }

  public int getForegroundColor() { return foregroundColor; }

  public int getOperatorColor() { return operatorColor; }

  public int getHighlightColor() { return highlightColor; }

  /**
   * The theme colour fields are written only by applyTheme and are read by updateColors and by the
   * node and shape constructors in onCreate; mainColor and backgroundColor always receive the same
   * value, as do secondaryColor and overlayColor.
   */
  private int backgroundColor;

  private int statusBarColor;

  private int helpColor;

  private int foregroundColor;

  private int secondaryColor;

  private int highlightColor;

  private int operatorColor;

  private int accentColor;

  private int dimColor;

  private int functionColor;

  private int digitColor;

  private int overlayColor;

  private int mainColor;


  /**
   * Theme names of the current pack in display order; a theme's position here decides whether the
   * left and right theme arrows are shown.
   */
  private String[] themeLabels = new String[0];

  /**
   * Internal code of the pack being browsed; it stays empty through onCreate's scan when no pack
   * lists the stored theme, and that triggers the fallback to basic.
   */
  private String packCode = "";

  /**
   * Theme the user has committed to; finish returns it to the caller, and the picker's own
   * controls are coloured from it.
   */
  private String savedTheme = "";

  /**
   * Theme currently previewed, which can differ from savedTheme while the user browses; the select
   * button compares the two.
   */
  private String currentTheme = "";

  private final Lazy<ThemePickerOverlay> grid = DisplayUtilsKt.bind(this, R.id.theme_picker_grid);

  /**
   * All pack codes in resource order; the first entry gets no sku, and stepping between packs is
   * bounded by index 0 and the last index.
   */
  private String[] packCodes = new String[0];

  /**
   * Skus of every pack except the first, built in onCreate and sent whole with each details query
   * in launchPurchase.
   */
  private List<String> skuList = Collections.emptyList();

  /**
   * Holds sku strings of the form code_theme_pack, so updateSelectLabel can test ownership with
   * packCode + "_theme_pack"; it starts with the basic pack and is rebuilt when billing setup
   * succeeds.
   */
  private ArrayList<String> ownedPacks = new ArrayList<>(Arrays.asList("basic_theme_pack"));

  private BillingClient billingClient;

  /**
   * Tint for arrows that cannot move further, taken from the saved theme's menu colour in onCreate
   * and in the non-live branch of updateColors.
   */
  private int unselectedTint;

  /**
   * Tint for usable arrows, taken from the saved theme's text colour; live preview updates leave
   * both tints alone, so browsing themes does not change them.
   */
  private int selectedTint;

  /**
   * Position of the select button in the grid's node list; this holds only because select is the
   * eighth node added in onCreate.
   */
  private final int selectButtonIndex = 7;
  /**
   * Placeholder drawables keep these fields non-null until onCreate loads the real icons, which
   * updateColors later tints in place.
   */
  private Drawable deleteIcon = new BitmapDrawable();
  private Drawable moreIcon = new BitmapDrawable();
  private Drawable undoIcon = new BitmapDrawable();
  private Drawable redoIcon = new BitmapDrawable();
  private Drawable leftPackIcon = new BitmapDrawable();
  private Drawable rightPackIcon = new BitmapDrawable();
  private Drawable leftThemeIcon = new BitmapDrawable();
  private Drawable rightThemeIcon = new BitmapDrawable();
  private Drawable helpIcon = new BitmapDrawable();


  /**
   * Every call returns the same lazily bound overlay, so its node and shape lists are shared state
   * across all methods.
   */
  public final ThemePickerOverlay getGrid() {
    return grid.getValue();
  }

  @Override
  public void finish() {
    // Stores savedTheme in the launching intent under the key from theme_picker_saved_theme and
    // sets result code 20001 before super.finish, because a result set after finishing would not
    // reach the caller; the theme is returned whether or not it changed.
    getIntent().putExtra(getResources().getString(R.string.theme_picker_saved_theme), savedTheme);
    setResult(20001, getIntent());
    super.finish();
  }


  /**
   * Loads the named theme's colours into the colour fields. With isPreview false it only stores
   * them, which onCreate needs because its nodes and shapes are built from these fields
   * afterwards; with isPreview true it also repaints through updateColors(isLive).
   */
  private void applyTheme(
      String themeName,
      boolean isPreview,
      boolean isLive) {

    ThemeColors colours = DisplayUtilsKt.getColoursForTheme(this, this, themeName);

    mainColor = colours.getBackgroundColor();
    backgroundColor = colours.getBackgroundColor();
    foregroundColor = colours.getTextColor();
    accentColor = colours.getAccentColor();
    operatorColor = colours.getLightColor();
    highlightColor = colours.getHighlightColor();
    secondaryColor = colours.getSecondaryColor();
    overlayColor = colours.getSecondaryColor();
    functionColor = colours.getActiveTickColor();
    digitColor = colours.getTickColor();
    colours.getTertiaryColor();
    statusBarColor = colours.getStatusBarColor();
    dimColor = colours.getMenuColor();
    helpColor = colours.getShadeColor();

    if (isPreview) updateColors(isLive);
  }

  /**
   * Moves the preview to the neighbouring theme in themeLabels: right true steps to the lower
   * index, as the LTheme button passes true, and right false steps to the higher index.
   */
  private void stepTheme(boolean right) {
    int idx = Arrays.asList(themeLabels).indexOf(currentTheme);
    // Stops at either end: with labels A, B, C and currentTheme A, right true returns at once;
    // with C, right false returns because idx + 1 equals 3.
    if ((right && idx == 0) || (!right && idx + 1 == themeLabels.length)) return;
    int newIdx = idx + (right ? -1 : 1);
    currentTheme = themeLabels[newIdx];
    // Node 1 is the theme name label, so it now shows the new theme.
    getGrid().getNodeList().get(1).setName(currentTheme);
    updateSelectLabel();
    // Live only: the preview takes the new colours while the picker controls keep the saved
    // theme's colours.
    applyTheme(currentTheme, true, true);
    // Nodes 4 and 5 are the left and right theme arrows; with four labels and newIdx 3, node 4
    // stays visible and node 5 is hidden.
    getGrid().getNodeList().get(4).setVisible(newIdx != 0);
    getGrid().getNodeList().get(5).setVisible(newIdx != themeLabels.length - 1);
    // The arrow icons are tinted from the visibility just set, using the tints taken from the
    // saved theme.
    leftThemeIcon.setColorFilter(getGrid().getNodeList().get(4).isVisible() ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
    rightThemeIcon.setColorFilter(getGrid().getNodeList().get(5).isVisible() ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Acknowledges a completed purchase by its token; the result goes to the shared
   * AcknowledgeListener instance.
   */
  private void acknowledgePurchase(String purchaseToken) {
    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(purchaseToken)
      .build();
    billingClient.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgeListener.instance);
  }


  /**
   * Applies the current colours either to the calculator preview (isLive) or to the picker's own controls.
   */
  private void updateColors(
    boolean isLive) {

    // Preview branch: nodes 9 to 36 are the mock calculator keys in the order onCreate adds them.
    // Keys 9 to 28 take the text colour, 29 to 35 the light colour and 36 the highlight colour,
    // and the picker's nodes 0 to 8 are left untouched.
    if (isLive) { //---------calculator preview colors---------
      int idx = 0;
      for (ButtonNode nd : getGrid().getNodeList()) {
        if (idx >= 9 && idx <= 28) {
          nd.setColor(foregroundColor);
          nd.setFadeColor(accentColor);
        } else if (idx >= 29 && idx <= 35) {
          nd.setColor(operatorColor);
          nd.setFadeColor(accentColor);
        } else if (idx == 36) {
          nd.setColor(highlightColor);
        }
        idx++;
      }


      idx = 0;
      // Shapes 0 to 2 belong to the picker and are skipped here. Shape 3 is the preview screen, 4
      // its status bar, 5 to 7 the bottom strips, 8 to 12 the drawn image and 13 the small
      // rectangle beside it.
      for (StyledShape shape : getGrid().getShapeList()) {
        if (idx == 3) shape.setColor(mainColor);
        else if (idx == 4) shape.setColor(statusBarColor);
        else if (idx >= 5 && idx <= 6) shape.setColor(digitColor);
        else if (idx == 7) shape.setColor(functionColor);
        else if (idx >= 8 && idx <= 12) shape.setColor(secondaryColor);
        else if (idx == 13) shape.setColor(helpColor);
        idx++;
      }


      // The preview's icon keys are recoloured through their drawables: delete, undo and redo
      // follow the text colour, and the more icon follows the secondary colour.
      deleteIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      moreIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      undoIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      redoIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

    } else { //------picker control colors-------------

      // Picker branch: nodes 0 to 5 (labels and arrows) take the text colour and nodes 7 and 8
      // (select and back) the background colour; node 6, the help button, is skipped, and its icon
      // is tinted further down instead.
      int idx = 0;
      for (ButtonNode nd : getGrid().getNodeList()) {
        if (idx >= 0 && idx <= 5) nd.setColor(foregroundColor);
        else if (idx >= 7 && idx <= 8) nd.setColor(mainColor);
        idx++;
      }

      idx = 0;
      // Only the full-screen background (0), the title bar (1) and the select button's backing
      // shape (2) belong to the picker.
      for (StyledShape shape : getGrid().getShapeList()) {
        if (idx == 0) shape.setColor(backgroundColor);
        else if (idx >= 1 && idx <= 2) shape.setColor(secondaryColor);
        idx++;
      }

      getGrid().setDrawnNodeColours(overlayColor, operatorColor, highlightColor);


      // The status bar follows the committed theme, so it is refreshed here and not in the live
      // branch.
      updateStatusBar();

      // The tints are recomputed only here and in onCreate, so arrow colours follow the theme last
      // pushed to the controls.
      selectedTint = foregroundColor;
      unselectedTint = dimColor;
      leftPackIcon.setColorFilter(getGrid().getNodeList().get(2).isVisible() ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
      rightPackIcon.setColorFilter(getGrid().getNodeList().get(3).isVisible() ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
      leftThemeIcon.setColorFilter(getGrid().getNodeList().get(4).isVisible() ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
      rightThemeIcon.setColorFilter(getGrid().getNodeList().get(5).isVisible() ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
      // The help icon sits on the title bar, so it uses the background colour, like the back and
      // select text.
      helpIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

    }

    // A single invalidate after all colour changes makes the overlay redraw once.
    getGrid().invalidate();
  }

  /**
   * Starts the purchase flow for the given pack sku.
   */
  private void launchPurchase(final String sku) {

    // The query always asks for every sku in skuList and launches the flow only for the entry
    // matching sku. A non-OK response or an empty or null list ends without launching anything,
    // and the flow's outcome arrives later in onPurchasesUpdated.
    if (billingClient.isReady()) {
      SkuDetailsParams params = SkuDetailsParams.newBuilder()
              .setSkusList(skuList)
              .setType(BillingClient.SkuType.INAPP)
              .build();
      billingClient.querySkuDetailsAsync(params,
        new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(
            BillingResult billingResult,
            List<SkuDetails> skuDetailsList) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
              for (SkuDetails skuDetails : skuDetailsList) {
                if (sku.equals(skuDetails.getSku())) {
                  BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
                  billingClient.launchBillingFlow(ThemePickerActivity.this, flowParams);
                }
              }
            }
          }
        }
      );

    } else {
      // isReady is false while the connection started in onCreate is still pending or has been
      // lost; the user gets a toast and nothing is queued.
      DisplayUtilsKt.showToast("Error contacting billing server - please try again later", this, Toast.LENGTH_SHORT, true);
    }
  }

  /**
   * Finds the string resource named code + "_pack_label" by name at run time, so every pack code
   * needs such a string; for code basic that is basic_pack_label.
   */
  private String getPackLabel(String code) {
    return getResources().getString(
      getResources().getIdentifier(code + "_pack_label", "string", getPackageName()));
  }


  /**
   * preserves the current theme as the saved theme, updating label and color accordingly.
   * May also buy the current pack
   */
  private void onSelectClicked() {

    // The button's label doubles as its state: updateSelectLabel sets buy_pack_text exactly when
    // the pack is not in ownedPacks, so comparing against it decides between buying and selecting.
    if (getString(R.string.buy_pack_text).equals(getGrid().getNodeList().get(selectButtonIndex).getName())) {

      // The sku is rebuilt from packCode in the same form that skuList and ownedPacks use.
      launchPurchase(packCode + "_theme_pack");

    } else {//We are in possession of the selected pack
      // Committing recolours the picker controls (isLive false) to the chosen theme, then hides
      // the select button because current and saved now match.
      savedTheme = currentTheme;
      applyTheme(currentTheme, true, false);
      updateSelectLabel();
    }
  }

  @SuppressLint("NewApi")
  private void updateStatusBar() {
    // setStatusBarColor exists only from API 21, which is why the lint check is suppressed; older
    // devices keep their default status bar.
    if (Build.VERSION.SDK_INT >= 21) {
      // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      Window window = getWindow();
      window.setStatusBarColor(statusBarColor);
    }
  }


  private void updateSelectLabel() {

    // a pack counts as owned once bought; the basic pack always is
    boolean isOwned = ownedPacks.contains(packCode + "_theme_pack");

    // There are three outcomes: owned and already saved gives Selected, which the next line hides;
    // owned but different gives Select; not owned gives the buy text.
    getGrid().getNodeList().get(selectButtonIndex).setName(isOwned ? (currentTheme.equals(savedTheme)
      ? "Selected" : "Select") : this.getString(R.string.buy_pack_text));
    // The buy label is always visible, and Select is visible only while the previewed theme
    // differs from the saved one.
    getGrid().getNodeList().get(selectButtonIndex).setVisible(isOwned ? !currentTheme.equals(savedTheme) : true);
  }


  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // A null billingResult matches no branch and is ignored.
    if (billingResult != null &&
        billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
        purchases != null) {
      // Each returned purchase is acknowledged and its sku recorded once, then the select label is
      // refreshed so a pack bought just now switches from buy to select.
      for (Purchase purchase : purchases) {
        acknowledgePurchase(purchase.getPurchaseToken());
        if (!ownedPacks.contains(purchase.getSku())) ownedPacks.add(purchase.getSku());
        updateSelectLabel();
      }
    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.USER_CANCELED) {
      // Handle an error caused by a user cancelling the purchase flow.
      updateSelectLabel();
    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // An already-owned pack is still added to ownedPacks when purchases are supplied, so the
      // label can leave the buy state without a new purchase.
      DisplayUtilsKt.showToast("Item already owned!", this, Toast.LENGTH_SHORT, true);
      if (purchases != null) {
        for (Purchase purchase : purchases) {
          if (!ownedPacks.contains(purchase.getSku())) ownedPacks.add(purchase.getSku());
          updateSelectLabel();
        }
      }
    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
      // This and the remaining codes only inform the user; ownedPacks and the select label stay as
      // they were.
      DisplayUtilsKt.showToast("Feature not supported by the Play Store on this device.", this, Toast.LENGTH_SHORT, true);

    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
      DisplayUtilsKt.showToast("Service disconnected - check your network connection.", this, Toast.LENGTH_SHORT, true);

    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
      DisplayUtilsKt.showToast("Service timed out - try again later.", this, Toast.LENGTH_SHORT, true);

    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
      DisplayUtilsKt.showToast("Service unavailable - try again later.", this, Toast.LENGTH_SHORT, true);

    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
      DisplayUtilsKt.showToast("This item is currently unavailable.", this, Toast.LENGTH_SHORT, true);

    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
      DisplayUtilsKt.showToast("Requested item is not available for purchase.", this, Toast.LENGTH_SHORT, true);

    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
      DisplayUtilsKt.showToast("Error - please contact the developer!", this, Toast.LENGTH_SHORT, true);

    } else if (billingResult != null && billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.ERROR) {
      DisplayUtilsKt.showToast("Error - try again later.", this, Toast.LENGTH_SHORT, true);

    }
  }


  /**
   * Moves to the previous (up) or next theme pack and previews its first theme.
   */
  private void stepPack(boolean up) {


    // With pack codes p0, p1, p2 and packCode p1, up true moves to p0 and up false moves to p2; at
    // either end the call returns without change.
    int idx = Arrays.asList(packCodes).indexOf(packCode);
    if ((up && idx == 0) || (!up && idx + 1 == packCodes.length)) return;

    int newIdx = idx + (up ? -1 : 1);
    packCode = packCodes[newIdx];
    // The pack's theme names come from the array resource named packCode + "_theme_labels_values",
    // so every pack code needs one.
    String themeIDName = packCode + "_theme_labels_values";
    themeLabels = getResources().getStringArray(getResources().getIdentifier(
            themeIDName, "array", getPackageName()));
    // Every pack change starts at the pack's first theme, which is why the left theme arrow is
    // hidden and the right one shown below.
    currentTheme = themeLabels[0];


    // Nodes 0 and 1 are the pack and theme labels.
    getGrid().getNodeList().get(0).setName(getPackLabel(packCode));
    getGrid().getNodeList().get(1).setName(currentTheme);
    // updateSelectLabel must run after packCode and currentTheme change, because it reads both.
    updateSelectLabel();

    applyTheme(currentTheme, true, true);

    // Nodes 2 and 3 are the pack arrows, hidden at the first and the last pack.
    getGrid().getNodeList().get(2).setVisible(newIdx != 0);
    getGrid().getNodeList().get(3).setVisible(newIdx != packCodes.length - 1);

    getGrid().getNodeList().get(4).setVisible(false);
    getGrid().getNodeList().get(5).setVisible(true);

    leftPackIcon.setColorFilter(getGrid().getNodeList().get(2).isVisible() ? selectedTint
    : unselectedTint, PorterDuff.Mode.SRC_IN);
    rightPackIcon.setColorFilter(getGrid().getNodeList().get(3).isVisible() ? selectedTint
    : unselectedTint, PorterDuff.Mode.SRC_IN);

    leftThemeIcon.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
    rightThemeIcon.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_theme_picker);

    // The billing library requires enablePendingPurchases before build; purchase results are
    // routed to this activity's onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(this)
      .setListener(this)
      .enablePendingPurchases()
      .build();

      // The connection is asynchronous; on success the callback rebuilds ownedPacks from the
      // queried purchases and may move the picker back to the basic pack.
      billingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready. You can query purchases here.

            System.out.println("Setup Billing Done");
            // Resetting to the basic pack first keeps stale entries out of the list when setup
            // runs again after a reconnect.
            setOwnedPacks(new ArrayList<>(Arrays.asList("basic_theme_pack")));

            // Each owned in-app sku is appended, so ownedPacks ends up as the basic pack plus
            // every purchased pack.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
              getOwnedPacks().add(purchase.getSku());
            }
            // the saved theme's pack is not owned: fall back to the basic pack's Dark theme
            if (!(getOwnedPacks().contains(getPackCode() + "_theme_pack"))) {
              // Falls back to Dark, then steps back one pack at a time until packCode reads basic;
              // stepPack(true) never moves past index 0, so this relies on basic lying earlier in
              // packCodes than the current pack.
              setSavedTheme("Dark");
              while (!getPackCode().equals("basic")) stepPack(true);
              // packCode and themeLabels are set again so the state ends on basic's theme list,
              // and the saved theme is then applied to the preview and, through
              // updateColors(false), to the controls and status bar.
              setPackCode("basic");
              themeLabels = getResources()
                .getStringArray(R.array.basic_theme_labels_values);
              applyTheme(getSavedTheme(), true, true);
              updateColors(false);
              updateStatusBar();
            }
          } else System.out.println("Setup billing failed");
        }

        @Override
        public void onBillingServiceDisconnected() {
          // Reconnects with the same listener, so a successful reconnect reruns the ownership
          // rebuild above.
          billingClient.startConnection(this);
        }
      });


    // The real icons replace the placeholders before any node that shows them is built.
    deleteIcon = ContextCompat.getDrawable(this, R.drawable.delete_white);
    moreIcon = ContextCompat.getDrawable(this, R.drawable.more_transparent);
    undoIcon = ContextCompat.getDrawable(this, R.drawable.undo);
    redoIcon = ContextCompat.getDrawable(this, R.drawable.redo);
    leftPackIcon = ContextCompat.getDrawable(this, R.drawable.left_arrow_duplicate);
    rightPackIcon = ContextCompat.getDrawable(this, R.drawable.right_arrow_duplicate);

    leftThemeIcon = ContextCompat.getDrawable(this, R.drawable.left_arrow);
    rightThemeIcon = ContextCompat.getDrawable(this, R.drawable.right_arrow);
    helpIcon = ContextCompat.getDrawable(this, R.drawable.help);


    // The stored theme name defaults to Dark when none is saved.
    currentTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme_name", "Dark");
    if (currentTheme == null) currentTheme = "Dark";
    packCodes = getResources().getStringArray(R.array.theme_packs_internal_codes);
    // The first pack code gets no sku: codes p0, p1, p2 give a skuList of p1_theme_pack and
    // p2_theme_pack.
    ArrayList<String> skus = new ArrayList<>(packCodes.length - 1);
    for (int i = 0; i < packCodes.length - 1; i++) skus.add(packCodes[i + 1] + "_theme_pack");
    skuList = skus;

    // Scans every pack for the stored theme; a later pack that also lists the name overrides an
    // earlier match, and with no match packCode stays empty.
    for (String code : packCodes) {
      String[] labels = getResources().getStringArray(getResources().getIdentifier(
              code + "_theme_labels_values", "array", getPackageName()));
      if (Arrays.asList(labels).contains(currentTheme)) {
        packCode = code;
        themeLabels = labels;
      }
    }

    // A stored theme that no pack lists falls back to Dark in the basic pack.
    if (!packCode.isEmpty()) savedTheme = currentTheme;
    else {
      savedTheme = "Dark";
      packCode = "basic";
      themeLabels = getResources()
        .getStringArray(R.array.basic_theme_labels_values);
    }
    // isPreview false only fills the colour fields, which the nodes and shapes below read when
    // they are built; currentTheme then starts equal to savedTheme.
    applyTheme(savedTheme, false, true);
    currentTheme = savedTheme;

    // Both tints come from the saved theme and must be set before the arrow icons are tinted.
    selectedTint = foregroundColor;
    unselectedTint = dimColor;

    updateStatusBar();

    // The arrows start active unless the pack or theme sits at an end of its list; with three pack
    // codes and packIdx 2, the right pack arrow is inactive and the left one active.
    int packIdx = Arrays.asList(packCodes).indexOf(packCode);
    int themeIdx = Arrays.asList(themeLabels).indexOf(savedTheme);
    boolean leftPackActive = packIdx != 0;
    boolean rightPackActive = packIdx != packCodes.length - 1;
    boolean leftThemeActive = themeIdx != 0;
    boolean rightThemeActive = themeIdx != themeLabels.length - 1;

    leftPackIcon.setColorFilter(leftPackActive ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
    rightPackIcon.setColorFilter(rightPackActive ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
    leftThemeIcon.setColorFilter(leftThemeActive ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
    rightThemeIcon.setColorFilter(rightThemeActive ? selectedTint : unselectedTint, PorterDuff.Mode.SRC_IN);
    helpIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);


    // Coordinates use the same 0 to 1 range as the full background rectangle. This path outlines
    // the back button's area at the title bar's left, 0.225 wide and 0.08 high like the title bar.
    Path leftButtonPath = new Path();
    leftButtonPath.moveTo(0f, 0f);
    leftButtonPath.lineTo(0.225f, 0f);
    leftButtonPath.lineTo(0.225f, 0.08f);
    leftButtonPath.lineTo(0f, 0.08f);
    leftButtonPath.close();

    // Outlines the help button's area at the title bar's right end, from x 0.85 to 1.
    Path rightButtonPath = new Path();
    rightButtonPath.moveTo(1f, 0f);
    rightButtonPath.lineTo(1f, 0.08f);
    rightButtonPath.lineTo(0.85f, 0.08f);
    rightButtonPath.lineTo(0.85f, 0f);
    rightButtonPath.close();

    // rounded rectangle behind the select button
    Path selectButtonPath = new Path();
    // Spans x 0.325 to 0.675 and y 0.89 to 0.96 with corners of radius 0.025, centred on the
    // select node's position 0.5, 0.925.
    selectButtonPath.moveTo(0.65000004f, 0.89f);
    selectButtonPath.quadTo(0.675f, 0.89f, 0.675f, 0.91499996f);
    selectButtonPath.lineTo(0.675f, 0.93500006f);
    selectButtonPath.quadTo(0.675f, 0.96000004f, 0.65000004f, 0.96000004f);
    selectButtonPath.lineTo(0.35f, 0.96000004f);
    selectButtonPath.quadTo(0.325f, 0.96000004f, 0.325f, 0.93500006f);
    selectButtonPath.lineTo(0.325f, 0.91499996f);
    selectButtonPath.quadTo(0.325f, 0.89f, 0.35f, 0.89f);
    selectButtonPath.close();

    // Left open, so it is stroked as two segments: from above the stroked circle's centre at 0.35,
    // 0.4333, through that centre, then down to the right.
    Path arrowPath = new Path();
    arrowPath.moveTo(0.34999996f, 0.42358f);
    arrowPath.lineTo(0.34999996f, 0.4333f);
    arrowPath.lineTo(0.35809997f, 0.43816f);

    // angle and height of the arrow head below the stem
    double theta = 2f * (float) Math.atan((-(float) Math.sqrt((float) Math.pow(0.010500001f, 2)
            + (float) Math.pow(0.00175f, 2) - (float) Math.pow(0.007f, 2)) + 0.0035f + 0.007f) / 0.00875f);
    // Adding h to the stem's end at y 0.362 puts the head's lower corners at y 0.3725 minus 0.007
    // sin(theta) and x 0.48 plus or minus 0.007 cos(theta), which lies on the radius 0.007 circle
    // centred at 0.48, 0.3725 that is added later.
    float h = (1f - (float) Math.sin(theta)) * 0.007f + 0.0035f;

    Path stemPath = new Path();
    // The stem runs straight down at x 0.48 from 0.315 to 0.362, where the head begins.
    stemPath.moveTo(0.48f, 0.31499997f);
    stemPath.lineTo(0.48f, 0.36199996f);

    Path arrowHeadPath = new Path();
    // The head's top edge runs from 0.47825 to 0.48175, a width of 0.0035, the same as the stroke
    // width given to the stem and head.
    arrowHeadPath.moveTo(0.48174998f, 0.36199996f);
    float headY = h + 0.36199996f;
    arrowHeadPath.lineTo((float) Math.cos(theta) * 0.007f + 0.48f, headY);
    arrowHeadPath.lineTo(0.48f - (float) Math.cos(theta) * 0.007f, headY);
    arrowHeadPath.lineTo(0.47825f, 0.36199996f);
    arrowHeadPath.close();

    getGrid().setDrawnNodeColours(overlayColor, secondaryColor, highlightColor);
    getGrid().setHeightMultiplier(0.25f);


    // Nodes are added in the order the index-based code expects: 0 pack label, 1 theme label, 2
    // and 3 pack arrows, 4 and 5 theme arrows, 6 help, 7 select, 8 back, then the preview keys
    // from 9 on.
    getGrid().addNode(new ButtonNode(getGrid(), "", getPackLabel(packCode), this, 0.5f, 0.12249999f,
      null, null, null, foregroundColor, 0, 0.0f, 1.25f, false, null, false, false, null, 249280, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", currentTheme, this, 0.5f, 0.19389996f,
      null, null, null, foregroundColor, 0, 0.0f, 1.0f, false, null, false, false, null, 249280, null));
    // The active flags computed above are passed with each arrow, so its starting state matches
    // its tint.
    getGrid().addNode(new ButtonNode(getGrid(), "LPack", "", this, 0.2f, 0.12249999f,
      null, null, leftPackIcon, foregroundColor, 0, 2.0f, 0.0f, leftPackActive, null, false, false, null, 251072, null));
    getGrid().addNode(new ButtonNode(getGrid(), "RPack", "", this, 0.8f, 0.12249999f,
      null, null, rightPackIcon, foregroundColor, 0, 2.0f, 0.0f, rightPackActive, null, false, false, null, 251072, null));

    getGrid().addNode(new ButtonNode(getGrid(), "LTheme", "", this, 0.3f, 0.19389996f,
      null, null, leftThemeIcon, foregroundColor, 0, 2.0f, 0.8f, leftThemeActive, null, false, false, null, 246976, null));
    getGrid().addNode(new ButtonNode(getGrid(), "RTheme", "", this, 0.7f, 0.19389996f,
      null, null, rightThemeIcon, foregroundColor, 0, 2.0f, 0.8f, rightThemeActive, null, false, false, null, 246976, null));
    getGrid().addNode(new ButtonNode(getGrid(), "help", "", this, 0.925f, 0.04f,
      null, null, helpIcon, foregroundColor, 0, 3.5f, 1.15f, false, rightButtonPath, false, false, null, 238784, null));

    // The node gets its own copy of selectButtonPath, because the same path object is also handed
    // to the backing PathShape below.
    getGrid().addNode(new ButtonNode(getGrid(), "select", "Selected", this, 0.5f, 0.925f,
      null, null, null, mainColor, 0, 3.0f, 0.0f, false, new Path(selectButtonPath), false, false, null, 234944, null));

    getGrid().addNode(new ButtonNode(getGrid(), "back", "Back", this, 0.1125f, 0.04f,
      null, null, null, mainColor, 0, 2.5f, 0.0f, false, leftButtonPath, false, false,
      new PointF(0.1f, 0.04f), 112064, null));


    //BACKGROUND
    getGrid().addShape(new RectShape(getGrid(), this, backgroundColor,
      new RectF(0f, 0f, 1f, 1f), null, 0.0f, 48, null));

    //TITLEBAR
    getGrid().addShape(new RectShape(getGrid(), this, secondaryColor,
      new RectF(0f, 0f, 1f, 0.08f), null, 0.0f, 48, null));

    // Shapes are added in the order updateColors indexes them: 0 background, 1 title bar, 2 select
    // backing, 3 preview screen, 4 preview status bar, 5 to 7 bottom strips, 8 to 12 the image, 13
    // the help-coloured rectangle.
    getGrid().addShape(new PathShape(getGrid(), this, secondaryColor,
      selectButtonPath, null, 0.0f, 48, null));


    // preview screen and its status bar
    getGrid().addShape(new RectShape(getGrid(), this, mainColor,
      new RectF(0.19999999f, 0.24999994f, 0.8f, 0.85f), null, 0.0f, 48, null));

    getGrid().addShape(new RectShape(getGrid(), this, statusBarColor,
      new RectF(0.19999999f, 0.24999994f, 0.8f, 0.26799995f), null, 0.0f, 48, null));

    // Three strips run along the preview's bottom edge: the outer two take the tick colour and the
    // middle one the active tick colour.
    getGrid().addShape(new RectShape(getGrid(), this, digitColor,
      new RectF(0.19999999f, 0.84760004f, 0.392f, 0.85f), null, 0.0f, 48, null));

    getGrid().addShape(new RectShape(getGrid(), this, digitColor,
      new RectF(0.602f, 0.84760004f, 0.8f, 0.85f), null, 0.0f, 48, null));

    getGrid().addShape(new RectShape(getGrid(), this, functionColor,
      new RectF(0.398f, 0.84760004f, 0.596f, 0.85f), null, 0.0f, 48, null));


    //I M A G E

    getGrid().addShape(new CircleShape(getGrid(), this, secondaryColor,
      0.34999996f, 0.4333f, 0.013885716f, Paint.Style.STROKE, 0.0f, 128, null));

    getGrid().addShape(new PathShape(getGrid(), this, secondaryColor,
      arrowPath, Paint.Style.STROKE, 0.0f, 32, null));

    getGrid().addShape(new PathShape(getGrid(), this, secondaryColor,
      stemPath, Paint.Style.STROKE, 0.0035f));

    getGrid().addShape(new PathShape(getGrid(), this, secondaryColor,
      arrowHeadPath, Paint.Style.FILL_AND_STROKE, 0.0035f));

    // The circle of radius 0.007 at 0.48, 0.3725 that the arrow head's lower corners touch.
    getGrid().addShape(new CircleShape(getGrid(), this, secondaryColor,
      0.48f, 0.37249997f, 0.007f, null, 0.0f, 192, null));

    // Shape 13, recoloured with the help colour on every live update.
    getGrid().addShape(new RectShape(getGrid(), this, helpColor,
      new RectF(0.32599998f, 0.32580996f, 0.368f, 0.35118997f), null, 0.0f, 48, null));

    // The preview keys start here at node 9; their colours are built from the current fields and
    // replaced by updateColors on every live change.
    getGrid().addNode(new ButtonNode(getGrid(), "", "", this, 0.27499998f, 0.81520003f,
        null, null, deleteIcon, foregroundColor, 0, 0.0f, 1.2f, false, null, false, false, null, 249024, null));

    getGrid().addNode(new ButtonNode(getGrid(), "", "ans", this, 0.42499998f, 0.81520003f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));

    getGrid().addNode(new ButtonNode(getGrid(), "", "equals", this, 0.65f, 0.81520003f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));

    getGrid().addNode(new ButtonNode(getGrid(), "", "dot", this, 0.27499998f, 0.742225f,
        null, "bracket", null, foregroundColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "zero", this, 0.42499998f, 0.742225f,
        null, "sci_e", null, foregroundColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "one", this, 0.27499998f, 0.661075f,
        null, "i", null, foregroundColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "two", this, 0.42499998f, 0.661075f,
        null, "e", null, foregroundColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "three", this, 0.575f, 0.661075f,
        null, "pi", null, foregroundColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "four", this, 0.27499998f, 0.579925f,
        null, "re", null, foregroundColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "five", this, 0.42499998f, 0.579925f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "six", this, 0.575f, 0.579925f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "seven", this, 0.27499998f, 0.498775f,
        null, "im", null, foregroundColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "eight", this, 0.42499998f, 0.498775f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "nine", this, 0.575f, 0.498775f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "undo", this, 0.5534f, 0.4333f,
        null, null, undoIcon, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253120, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "redo", this, 0.638f, 0.4333f,
        null, null, redoIcon, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253120, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "deg", this, 0.73520005f, 0.4333f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "2", this, 0.22999999f, 0.33849996f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 187840, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "(", this, 0.302f, 0.33849996f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 187840, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", ")", this, 0.37399998f, 0.33849996f,
        null, null, null, foregroundColor, 0, 0.0f, 0.0f, false, null, false, false, null, 187840, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "plus", this, 0.575f, 0.742225f,
        null, null, null, operatorColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));

    getGrid().addNode(new ButtonNode(getGrid(), "", "minus", this, 0.725f, 0.742225f,
        null, null, null, operatorColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));

    getGrid().addNode(new ButtonNode(getGrid(), "", "times", this, 0.725f, 0.579925f,
        null, "pow", null, operatorColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));

    getGrid().addNode(new ButtonNode(getGrid(), "", "divide", this, 0.725f, 0.661075f,
        null, "frac", null, operatorColor, accentColor, 0.0f, 0.0f, false, null, false, false, null, 252224, null));

    getGrid().addNode(new ButtonNode(getGrid(), "", "clear", this, 0.725f, 0.498775f,
        null, null, null, operatorColor, 0, 0.0f, 0.0f, false, null, false, false, null, 253376, null));
    // The preview's top row repeats times and divide, so those names occur twice in the node list.
    getGrid().addNode(new ButtonNode(getGrid(), "", "times", this, 0.26599997f, 0.33849996f,
        null, null, null, operatorColor, 0, 0.0f, 0.0f, false, null, false, false, null, 187840, null));
    getGrid().addNode(new ButtonNode(getGrid(), "", "divide", this, 0.398f, 0.33849996f,
        null, null, null, operatorColor, 0, 0.0f, 0.0f, false, null, false, false, null, 187840, null));
    // The last node, index 36, is the only one given the highlight colour.
    getGrid().addNode(new ButtonNode(getGrid(), "", "pi", this, 0.437f, 0.33849996f,
        null, null, null, highlightColor, 0, 0.0f, 1.5f, false, null, false, false, null, 183744, null));
  }


  /**
   * These static accessors give code outside the class access to private state and methods, taking
   * the activity explicitly.
   */
  public static BillingClient getBillingClient(ThemePickerActivity activity) { return activity.billingClient; }

  public static void applyThemeOf(ThemePickerActivity activity, String themeName,
                                  boolean isPreview, boolean isLive) { activity.applyTheme(themeName, isPreview, isLive); }

  public static void updateColorsOf(ThemePickerActivity activity, boolean isLive) { activity.updateColors(isLive); }

  public static void updateStatusBarOf(ThemePickerActivity activity) { activity.updateStatusBar(); }

  /**
   * Replaces themeLabels without touching currentTheme or the arrows, so the caller has to keep
   * them consistent.
   */
  public static void setThemeLabels(ThemePickerActivity activity, String[] newLabels) { activity.themeLabels = newLabels; }

  public final void onButtonClick(ButtonNode buttonNode) {
    // Routes by node type: LPack steps to the previous pack and LTheme to the lower theme index.
    // The labels and preview keys were created with an empty type and fall through to default, so
    // clicking them does nothing.
    switch (buttonNode.getType()) {
      case "RPack": stepPack(false); break;
      case "LPack": stepPack(true); break;
      case "RTheme": stepTheme(false); break;
      case "LTheme": stepTheme(true); break;
      case "select": onSelectClicked(); break;
      // The help dialog only shows the themes_dev_support text and can be dismissed.
      case "help": new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.themes_dev_support))
          .setCancelable(true).create().show(); break;
      case "back": finish(); break;
      default: break;
    }
  }
}
