/*
 * Wraps the Play billing client so the app can load product prices, read owned purchases, start a
 * purchase and report its outcome. `prepare` builds the single `BillingClient` on first use and
 * connects it. After each successful setup it reloads subscription details into `PurchaseBase`,
 * and every public query or purchase runs only after `prepare` has succeeded. The two query paths
 * each run one "inapp" request and one "subs" request, then merge both answers into a single
 * listener call. `purchaseProduct` records `mProduct` and `_page` before launching the flow; the
 * store answers through `onPurchasesUpdated`, which acknowledges the purchase, notifies the
 * caller, sends an analytics event and clears `mProduct`.
 */
package com.obtazo.swiftlink.mirror.pay;

import org.greenrobot.eventbus.EventBus;

import events.OrderEvent;
import events.AuthStatus;
import analytics.AnalyticsManager;

import app.purchase.PurchaseBase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtazo.swiftlink.mirror.service.model.EventBuyProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class GooglePaymentImpl extends AbsPaymentImpl implements PurchasesUpdatedListener {
  /**
   * Page name given to the last `purchaseProduct` call; `onPurchasesUpdated` reads it back for the
   * analytics event.
   */
  String _page;
  /**
   * Built once by `prepare` and kept for the object's life, so later reconnects reuse the same
   * client and its purchase listener.
   */
  private BillingClient mBillingClient;
  /**
   * `prepare` reads this flag and the next one: when either is true, a setup answer of 5 still
   * counts as prepared.
   */
  private boolean mBillClientConnected = false;
  private boolean mBillClientConnecting = false;
  private Boolean isGotAnotherHistoryResponse = false;
  private List<Object> finalList = new ArrayList<>();
  private boolean spOfferPurchased = false;
  private boolean threeDayFreeTrialPurchased = false;
  /**
   * Shared by every instance and written on the UI thread by each purchase query with its latest
   * code; it holds 6 until the first answer arrives.
   */
  public static int responseCode = 6;
  /**
   * Holds the last purchase list from any query, inapp or subs, so it is overwritten by whichever
   * callback ran last; it is null before the first answer.
   */
  public static List<Purchase> PurchasesList = null;
  private void acknowledgePurchase(List<Purchase> purchases) {
    for (Purchase purchase : purchases) {
      // Only purchases whose `b()` is 1 and whose `g()` is false are acknowledged; others are
      // skipped without a request.
      if(purchase.b() == 1 && !purchase.g()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
        .b()
        .b(purchase.d())
        .a();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener(){
          @Override
          public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // This local shadows the static `responseCode`, so acknowledgement results never
            // change the shared field; the code is only logged.
            int responseCode = billingResult.c();
            mLogger.debug("acknowledgePurchase:" + responseCode);
          }
        });
      }
    }
  }

  GooglePaymentImpl(Context context) {
    super(context);
  }

  /**
   * Turns each purchased item into a `HistoryOrderInfo` with a display name and purchase time,
   * sorts the list by that class's own ordering, and stores it in the `PaymentManager` singleton
   * for the order history.
   */
  private void extractOrderInformation(ArrayList<PurchasedData> purchasedDataList) {
    ArrayList<HistoryOrderInfo> infos = new ArrayList<>();
    for (PurchasedData purchasedData : purchasedDataList) {
      HistoryOrderInfo info = new HistoryOrderInfo();
      info.setProductName(HistoryOrderInfo.getNameByIdForGoogle(purchasedData.product.getProductId()));
      info.setPurchaseTime(purchasedData.purchaseTime);
      infos.add(info);
    }
    Collections.sort(infos);
    PaymentManager.getInstance().setHistoryOrderInfos(infos);
  }
  /**
   * Appends to the caller's list without clearing it. A null or empty input adds nothing, and each
   * purchase that cannot become a product, or whose state is 2, is dropped with only a log line.
   */
  private void fillPurchasedData(List<Purchase> purchases, List<PurchasedData> purchasedDataList) {
    if (purchases != null && !purchases.isEmpty()) {
      for (Purchase purchase : purchases) {
        if(purchase == null)continue;

        Log.d(TAG,  "OriginalJson:" + purchase.a());

        PurchasedData data = new PurchasedData();
        ArrayList<String> skuList =  purchase.f();
        if(!(skuList==null) && skuList.size()>0) {
          for (String sku : skuList) {
            mLogger.info("fillPurchasedData sku:" + sku);
          }
        }
        // `fromProductId` gets the whole id list from `f()`; a null result means no known product
        // matched, and the entry is skipped.
        data.product = Product.fromProductId(skuList);
        if(data.product == null) {
          mLogger.error("product is null, fail to convert product from above sku.");
          continue;
        }
        data.purchaseTime = purchase.c();
        data.purchaseState = purchase.b();
        // The state from `b()` is replaced by the value parsed from the JSON, and purchases whose
        // parsed state is 2 are dropped just below.
        data.purchaseState = getUnmaskedPurchaseState(purchase);
        mLogger.info("PurchasedData product:" + data.product+" purchaseState:"+data.purchaseState+" purchaseTime:"+data.purchaseTime);
        // Check purchase state
        if (data.purchaseState == 2) {
          mLogger.info("invalid purchase data:" + purchase.d());
          continue;
        }
        // Only in-app and subscription products are kept
        if(data.product.getProductType() == NeroProductType.InApp) {
          // Entries of any other product type fall through both branches and are not added.
          purchasedDataList.add(data);
        }else if(data.product.getProductType() == NeroProductType.Subscription) {
          purchasedDataList.add(data);
        }
      }
    }
  }

  /**
   * Converts store product details into `SkuDetailData`. Each entry is wrapped in its own try, so
   * one malformed entry is logged and skipped while the rest are still added.
   */
  private void fillSkuDetailData(List<ProductDetails> mSkuDetails, List<SkuDetailData> skuDetailDataList) {
    if (mSkuDetails != null && !mSkuDetails.isEmpty()) {
      for (ProductDetails skuDetails : mSkuDetails) {
        try {
          SkuDetailData skuDetailData = new SkuDetailData();
          skuDetailData.product = Product.fromProductId(skuDetails.e());
          // For "inapp" items, price and currency come from `c()`; everything else is read from
          // the pricing phases of the first entry in `g()`.
          if(skuDetails.f().equals("inapp")) {
            skuDetailData.price = skuDetails.c().a();
            skuDetailData.currency = skuDetails.c().c();
          }
          else {
            // For example, if `ADRemoveOneYear3ft` has exactly two entries in `g()` and the first
            // entry's phases are [p0, p1], the price is taken from p1. Every other product uses
            // p0.
            if(skuDetailData.product.getProductId().equals(Product.ADRemoveOneYear3ft.getProductId()) && skuDetails.g().size() == 2) {
              List<ProductDetails.PricingPhase> pricingPhaseList = skuDetails.g().get(0).b().a();
              skuDetailData.price = pricingPhaseList.get(1).a();
            }
            else {
              List<ProductDetails.PricingPhase> pricingPhaseList = skuDetails.g().get(0).b().a();
              skuDetailData.price = pricingPhaseList.get(0).a();
            }
            // Currency always comes from phase 0, even when the price was taken from phase 1.
            skuDetailData.currency = skuDetails.g().get(0).b().a().get(0).b();

          }
          skuDetailData.productName = skuDetails.b();
          skuDetailData.productDesc = skuDetails.a();
          // The raw details object is kept so `purchaseProduct` can cast it back to
          // `ProductDetails` when launching the flow.
          skuDetailData.skuDetailsJson = null;
          skuDetailData.productDetails = skuDetails;
          skuDetailDataList.add(skuDetailData);

        } catch (Exception e) {
          e.printStackTrace();
          mLogger.info("print_error:"+e.toString());
        }
      }
    }
  }

  /**
   * Maps a billing response code to a `PaymentResult`: -3 and 2 become `NetError`, 1 becomes
   * `Canceled`, 3 becomes `BillingNotSupport`, and any other code, including 0, becomes `Unknown`.
   */
  private PaymentResult handleFailure(int error) {
    switch (error) {
      case -3:
      case 2:
        return PaymentResult.NetError;
      case 1:
        return PaymentResult.Canceled;
      case 3:
        return PaymentResult.BillingNotSupport;
      default:
        return PaymentResult.Unknown;
    }
  }

  /**
   * Queries prices for all active products of one type and calls the listener once on every path.
   * When the "subs" feature is unsupported, or no product matches the type, it reports
   * `Successful` with an empty list and makes no store request.
   */
  private void getSkuDetail(final String skuType, final PaymentActionListener listener) {
    mLogger.info("GooglePaymentImp get Sku data "+" " + skuType);
    /**
     * When sku type is 'subs' , check feature compatibility first.
     */
    boolean shouldQuerySkus = true;
    if ("subs".equals(skuType)) {
      BillingResult featureResult = mBillingClient.isFeatureSupported("subscriptions");
      if (featureResult.c() != 0) {
        shouldQuerySkus = false;
      }
    }
    final List<SkuDetailData> finalResult = new ArrayList<SkuDetailData>();
    if (shouldQuerySkus) {
      List<String> skuList = new ArrayList<String>();
      for (Product product : Product.values()) {
        if(!product.isActive()) {
          continue;
        }
        // A type other than "inapp" or "subs" matches nothing, so the request ends as `Successful`
        // with an empty list.
        if(skuType.equals("inapp")) {
          if(!product.isSubscription()) {
            skuList.add(product.getProductId());
          }
        }else if (skuType.equals("subs")){
          if(product.isSubscription()) {
            skuList.add(product.getProductId());
          }
        }
      }
      if (!skuList.isEmpty()) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : skuList) {
           productList.add(QueryProductDetailsParams.Product.a()
             .c(skuType)
             .b(productId)
             .a());
        }
        QueryProductDetailsParams queryProductDetailsParams =
          QueryProductDetailsParams.a()
            .b(productList)
            .a();

        // Only a code of 0 fills the result; any other code passes null data with the mapped
        // failure.
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
          public void onProductDetailsResponse(BillingResult billingResult,
                                               QueryProductDetailsResult productDetailsList) {
            int responseCode = billingResult.c();
            if (responseCode == 0) {
              for (ProductDetails sku : productDetailsList.a()) {
                if (sku != null) {
                  mLogger.info("get sku data : "+sku.e());
                }
              }
              GooglePaymentImpl.this.fillSkuDetailData(productDetailsList.a(),finalResult);
              listener.onPaymentActionResult(PaymentResult.Successful, finalResult);
            }
            else {
              listener.onPaymentActionResult(GooglePaymentImpl.this.handleFailure(responseCode), null);
            }
          }
        });
      }
      else {
        listener.onPaymentActionResult(PaymentResult.Successful, finalResult);
      }
    }
    else {
      listener.onPaymentActionResult(PaymentResult.Successful, finalResult);
    }
  }

  /**
   * Same pattern as the price query, but for owned purchases of one type. The answer is moved onto
   * the activity's UI thread before the shared static fields are written and the listener is
   * called.
   */
  private void refreshPurchasedInfo(final Activity activity, final String skuType, final PaymentActionListener listener) {
    mLogger.info("refreshPurchasedInfo skuType："+skuType);
    boolean shouldQueryPurchases = true;
    if ("subs".equals(skuType)) {
      BillingResult featureResult = mBillingClient.isFeatureSupported("subscriptions");
      if (featureResult.c() != 0) {
        shouldQueryPurchases = false;
      }
    }
    final List<PurchasedData> finalPurchaseResult = new ArrayList<PurchasedData>();
    if (shouldQueryPurchases) {
      PurchasesResponseListener queryPurchasesListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Writes the shared static fields, so the last callback to run across both types
              // decides their values.
              responseCode = billingResult.c();
              PurchasesList = list;
              mLogger.info("onQueryPurchasesResponse skuType:"+skuType+" responseCode："+responseCode+" PurchasesList:"+PurchasesList.size());
              if (responseCode == 0) {
                GooglePaymentImpl.this.fillPurchasedData(PurchasesList, finalPurchaseResult);
                listener.onPaymentActionResult(PaymentResult.Successful, finalPurchaseResult);
              } else {
                listener.onPaymentActionResult(GooglePaymentImpl.this.handleFailure(responseCode), null);
              }
            }
          });
        }
      };
      // The type string goes straight into the query, so only "inapp" and "subs" produce
      // meaningful results.
      QueryPurchasesParams queryparams =
        QueryPurchasesParams.b()
          .b(skuType)
          .a();
      mBillingClient.queryPurchasesAsync(queryparams, queryPurchasesListener);
    }
    else {
      listener.onPaymentActionResult(PaymentResult.Successful, finalPurchaseResult);
    }
  }

  @Override
  public void CheckAddUpdateClient(Activity activity) {

  }



  /**
   * Loads details for active subscription products and hands them to `PurchaseBase`.
   * `ADRemoveForever` and `VIPLifetime` are queried as "inapp" and the rest as "subs". `prepare`
   * calls this after every successful setup.
   */
  @Override
  public void InitBuyAdDialog(final Activity activity) {
    mLogger.info("InitBuyAdDialog ...");
    List<String> subsSkuList = new ArrayList<>();
    for (Product product : Product.values()) {
      if (product.isActive() && product.isSubscription()) {
        subsSkuList.add(product.getProductId());
      }
    }
    if (!subsSkuList.isEmpty()) {
      List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
      for (String productId : subsSkuList)
      {
        if(productId.equals(Product.ADRemoveForever.getProductId()) || productId.equals(Product.VIPLifetime.getProductId())) {
          productList.add(QueryProductDetailsParams.Product.a()
            .c("inapp")
            .b(productId)
            .a());
        }else {
          productList.add(QueryProductDetailsParams.Product.a()
            .c("subs")
            .b(productId)
            .a());
        }
      }
      QueryProductDetailsParams queryProductDetailsParams =
        QueryProductDetailsParams.a()
          .b(productList)
          .a();


      mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
        public void onProductDetailsResponse(BillingResult billingResult,
                                             QueryProductDetailsResult productDetailsList) {
          int responseCode = billingResult.c();
          if (responseCode == 0) {
            final List<SkuDetailData> finalResult = new LinkedList<>();
            fillSkuDetailData(productDetailsList.a(), finalResult);
            PurchaseBase.onSkuDetailsLoaded(finalResult);
          } else {
            // A failed query, or an empty product list on the branch below, posts `false` to
            // `hasSkus` so observers know no offers are available.
            PurchaseBase.hasSkus.postValue(false);
          }
        }
      });
    } else {
      PurchaseBase.hasSkus.postValue(false);
    }
  }
  @Override
  public void purchaseProduct(final Activity activity, final SkuDetailData skuDetailData, final String pageName) {
    // A null `skuDetailData` is reported as `Unknown` right away, without checking the service or
    // connecting.
    if(skuDetailData == null) {
      notifyPurchaseResult(PaymentResult.Unknown);
      return;
    }
    // Stored before the availability check, so a failed purchase still leaves this page recorded
    // for the next callback.
    _page = pageName;
    PaymentServiceAvailability availability = isServiceAvailable(activity);
    switch (availability) {
      case Available:
        prepare(activity, true, new PrepareListener() {
          @Override
          public void onPrepared(PaymentResult result) {
            if (result == PaymentResult.Successful) {
              try {
                // `onPurchasesUpdated` reads this to build its analytics event; it is set only
                // once `prepare` has succeeded.
                mProduct = skuDetailData.product;
                List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
                // In-app products pass only their details. Subscriptions also pass `a()` from the
                // first entry of `g()`, so a subscription without such an entry throws and is
                // reported as `Unknown`.
                if(skuDetailData.product.getProductType().equals(NeroProductType.InApp)) {
                  productList.add(
                          BillingFlowParams.ProductDetailsParams.b()
                                  .setProductDetails((ProductDetails) skuDetailData.productDetails)
                                  .a());
                }else {
                  productList.add(
                          BillingFlowParams.ProductDetailsParams.b()
                                  .setProductDetails((ProductDetails) skuDetailData.productDetails)
                                  .b(((ProductDetails) skuDetailData.productDetails).g().get(0).a())
                                  .a());
                }


                BillingFlowParams billingFlowParams = BillingFlowParams.b()
                        .b(productList)
                        .a();
                BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                int responseCode = billingResult.c();
                /**
                 * Response code of launching the purchase flow, non-zero means failure.
                 */
                if (responseCode != 0) {
                  // A zero launch code sends nothing here; the outcome arrives later through
                  // `onPurchasesUpdated`. Only a launch that fails at once is reported from this
                  // method.
                  mLogger.debug("launchBillingFlow:"+responseCode);
                  notifyPurchaseResult(GooglePaymentImpl.this.handleFailure(responseCode));
                }
              } catch (Exception e) {
                notifyPurchaseResult(PaymentResult.Unknown);
              }
            }else {
              notifyPurchaseResult(result);
            }
          }
        });
      break;
      case NotAvailable:
        notifyPurchaseResult(PaymentResult.BillingNotSupport);
      break;
      case AvailableButInError:
        notifyPurchaseResult(PaymentResult.NeedHandlerError);
      break;
    }
  }


  /**
   * Runs the inapp and subs price queries in parallel after `prepare` and reports once, after both
   * have answered. Their results are appended to one shared list, and two inherited flags record
   * which query has finished.
   */
  @Override
  public void getSkuDetail(final Activity activity, final PaymentActionListener listener) {
    PaymentServiceAvailability availability = isServiceAvailable(activity);
    switch (availability) {
      case Available:
        prepare(activity, true, new PrepareListener() {
          @Override
          public void onPrepared(PaymentResult result) {
            if (result == PaymentResult.Successful) {
              final List<SkuDetailData> finalGetSkuDetailsResult = new ArrayList<SkuDetailData>();
              GooglePaymentImpl.this.prepareForGetProductData();
              GooglePaymentImpl.this.getSkuDetail("inapp", new PaymentActionListener() {
                @Override
                public void onPaymentActionResult(final PaymentResult result, final Object data) {
                  mLogger.info("got product data inApp:   result:"+result);
                  // The callback that runs first finds the other flag still false and stores its
                  // result in `isGetProductDataSuccess`; the second callback completes the merge.
                  if (!isSubProductDataGot) {
                    isGetProductDataSuccess = result;
                  }
                  isInAppProductDataGot = true;
                  if (data != null) {
                    finalGetSkuDetailsResult.addAll((Collection<? extends SkuDetailData>) data);
                  }
                  if (isInAppProductDataGot && isSubProductDataGot) {
                    // The second result is reported, unless it succeeded and the first did not.
                    // Example: inapp answers `NetError` first and subs answers `Successful`
                    // second, so `NetError` is reported along with whatever data was collected.
                    PaymentResult finalResult = result;
                    if ((result != PaymentResult.Successful || isGetProductDataSuccess != PaymentResult.Successful)
                            && result == PaymentResult.Successful) {
                      finalResult = isGetProductDataSuccess;
                    }
                    listener.onPaymentActionResult(finalResult, finalGetSkuDetailsResult);
                  }
                }
              });

              GooglePaymentImpl.this.getSkuDetail("subs", new PaymentActionListener() {
                @Override
                public void onPaymentActionResult(final PaymentResult result, final Object data) {
                  mLogger.info("got product data subs:   result:"+result);
                  if (!isInAppProductDataGot) {
                    isGetProductDataSuccess = result;
                  }
                  isSubProductDataGot = true;
                  if (data != null) {
                    finalGetSkuDetailsResult.addAll((Collection<? extends SkuDetailData>) data);
                  }
                  if (isInAppProductDataGot && isSubProductDataGot) {
                    PaymentResult finalResult = result;
                    if ((result != PaymentResult.Successful || isGetProductDataSuccess != PaymentResult.Successful)
                            && result == PaymentResult.Successful) {
                      finalResult = isGetProductDataSuccess;
                    }

                    listener.onPaymentActionResult(finalResult, finalGetSkuDetailsResult);
                  }
                }
              });
            } else {
              listener.onPaymentActionResult(result, null);
            }
          }
        });
        break;
      case NotAvailable:
        listener.onPaymentActionResult(PaymentResult.BillingNotSupport, null);
        break;
      case AvailableButInError:
        listener.onPaymentActionResult(PaymentResult.NeedHandlerError, null);
        break;
    }
  }
  @Override
  public void getHistoricalOrders(Activity activity, final HistoricalOrdersListener listener, final PaymentActionListener queryListener) {
    refreshPurchasedInfo(activity, false, new PaymentActionListener() {
      @Override
      public void onPaymentActionResult(final PaymentResult result, final Object data) {
        if(result == PaymentResult.Successful) {
          // The cast holds because the merged list built by `refreshPurchasedInfo` is an
          // `ArrayList`; copying it keeps later changes from reaching the stored history.
          ArrayList<PurchasedData> finalResult = new ArrayList<PurchasedData>((ArrayList<PurchasedData>) data);
          extractOrderInformation(finalResult);
        }else {
          // Any failed purchase query is broadcast on the default `EventBus` as an `OrderEvent`
          // with `Failed` status, and no history is stored.
          EventBus.getDefault().post(new OrderEvent(AuthStatus.Failed));
        }
      }
    });
  }

  @Override
  public PaymentServiceAvailability isServiceAvailable(Activity activity) {
    PaymentServiceAvailability result;
    int playServicesAvailabilityCode;
    GoogleApiAvailability apiAvailabilitySingleton = GoogleApiAvailability.getInstance();

    // The check uses `mContext`, so it works even when `activity` is null; the activity is needed
    // only to show the error dialog.
    playServicesAvailabilityCode =
      apiAvailabilitySingleton.isGooglePlayServicesAvailable(
        mContext);
    mLogger.debug("isServicesAvailable: " + playServicesAvailabilityCode);

    switch (playServicesAvailabilityCode) {
      case 0:
        result = PaymentServiceAvailability.Available;
      break;
      default:
        // A problem the user can resolve shows the Play Services dialog with request code 8001,
        // when an activity is given, and returns `AvailableButInError`; an unresolvable one
        // returns `NotAvailable`.
        if(apiAvailabilitySingleton.isUserResolvableError(playServicesAvailabilityCode)) {
          if (activity != null) {
            apiAvailabilitySingleton.showErrorDialogFragment(activity, playServicesAvailabilityCode, 8001);
          }
          result = PaymentServiceAvailability.AvailableButInError;
          mLogger.debug("isServicesAvailable AvailableButInError");
        }else {
          result = PaymentServiceAvailability.NotAvailable;
          mLogger.debug("isServicesAvailable NotAvailable");

        }
      break;
    }
    return result;
  }


  /**
   * Queries owned inapp and subs purchases in parallel and reports once, after both have answered,
   * with all kept purchases merged into one list.
   */
  @Override
  void refreshPurchasedInfo(final Activity activity, boolean forceRefresh, final PaymentActionListener listener) {
    prepareForPurchasedGetData();
      final List<PurchasedData> finalPurchaseResult = new ArrayList<PurchasedData>();
      refreshPurchasedInfo(activity, "inapp", new PaymentActionListener() {
        @Override
        public void onPaymentActionResult(final PaymentResult result, final Object data) {
          if (data != null) {
            finalPurchaseResult.addAll((Collection<? extends PurchasedData>) data);
          }
          // The first callback to arrive stores its result here, but only while the field is still
          // null.
          if (isGetPurchasedDataSuccess == null) {
            isGetPurchasedDataSuccess = result;
          }
          isInAppPurchasedDataGot = true;
          if (isInAppPurchasedDataGot && isSubPurchasedDataGot) {
            PaymentResult finalResult = result;
            // When either query failed, any collected purchase turns the outcome into
            // `Successful`. With nothing collected, the last result is kept if it is a failure; if
            // it succeeded, the value of `isGetProductDataSuccess` is used instead. Example: inapp
            // `NetError` with no purchases, then subs `Successful` with one purchase, reports
            // `Successful`.
            if ((result != PaymentResult.Successful || isGetPurchasedDataSuccess != PaymentResult.Successful)) {
              if (finalPurchaseResult.size() != 0) {
                finalResult = PaymentResult.Successful;
              } else if (result == PaymentResult.Successful) {
                finalResult = isGetProductDataSuccess;
              }
            }
            listener.onPaymentActionResult(finalResult, finalPurchaseResult);
          }
        }
      });
      refreshPurchasedInfo(activity, "subs", new PaymentActionListener() {
        @Override
        public void onPaymentActionResult(final PaymentResult result, final Object data) {
          if (data != null) {
            finalPurchaseResult.addAll((Collection<? extends PurchasedData>) data);
          }
          if (isGetPurchasedDataSuccess == null) {
            isGetPurchasedDataSuccess = result;
          }
          isSubPurchasedDataGot = true;
          if (isInAppPurchasedDataGot && isSubPurchasedDataGot) {
            PaymentResult finalResult = result;
            if ((result != PaymentResult.Successful || isGetPurchasedDataSuccess != PaymentResult.Successful)) {
              if (finalPurchaseResult.size() != 0) {
                finalResult = PaymentResult.Successful;
              } else if (result == PaymentResult.Successful) {
                finalResult = isGetProductDataSuccess;
              }
            }
            listener.onPaymentActionResult(finalResult, finalPurchaseResult);
          }
        }
      });

  }


  @Override
  public void showManageSubscription(Activity activity, int requestCode) {
    try {
      // Opens the store's subscription page in a view intent; any failure to start it, such as no
      // app to handle the intent, is only logged.
      Intent browserIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/account/subscriptions"));
      activity.startActivityForResult(browserIntent, requestCode);
    }catch (Exception e) {
      mLogger.error("showManageSubscription : "+e.toString());
    }
  }

  @Override
  public void setUserPrivacyState(boolean policyAccepted) {

  }

  @Override
  public void setDebugMode(boolean mode) {}

  @Override
  public boolean CancelSubscription(Product product) {
    // Returns true and performs no cancellation.
    return true;
  }



  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    try {
      int responseCode = billingResult.c();
      mLogger.debug("onPurchasesUpdated:" + responseCode+ " DebugMessage:" + billingResult.a());

      // Codes 0 and 7 take the same path. A success code with a null or empty purchase list is
      // reported as `Unknown`.
      switch (responseCode) {
        case 0:
        case 7:
          if(purchases == null || purchases.isEmpty()) {
            notifyPurchaseResult(PaymentResult.Unknown);
            break;
          }
          // Acknowledgement is requested before the result is reported, and its own outcome never
          // affects what is reported here.
          acknowledgePurchase(purchases);
          /**
           * Recover mProduct from the purchases when it is not set,
           * since reporting the purchase depends on it.
           */
          if(mProduct == null) {
            mLogger.debug("mProduct is null, get it from purchases again");
            // The recovered product is the first one `fillPurchasedData` keeps, so purchases it
            // drops, such as those with parsed state 2, cannot supply it.
            List<PurchasedData> PurchasedData = new ArrayList<PurchasedData>();
            fillPurchasedData(purchases, PurchasedData);
            if(PurchasedData.size() > 0) {
              PurchasedData data = PurchasedData.get(0);
              if(data != null) {
                mLogger.debug("mProduct is null, set to new product:"+data.product.getProductId());
                mProduct = data.product;
              }
            }
          }
          // `Successful` is reported only if at least one purchase has `b()` equal to 1; otherwise
          // nothing is sent to `notifyPurchaseResult` on this path.
          boolean hasValid = false;
          for (Purchase purchase : purchases) {
            mLogger.debug("purchase:"+purchase.a());
            if(purchase.b() == 1) {
              hasValid = true;
            }else {
              mLogger.debug("purchase is not valid:"+purchase.c());
            }
          }

          if(hasValid)notifyPurchaseResult(PaymentResult.Successful);
          // The analytics event depends only on `mProduct` being known, not on `hasValid`, so it
          // is sent even when no valid purchase was found.
          if(mProduct != null)
            AnalyticsManager.getInstance().sendEvent(new EventBuyProduct(mProduct.getSubscriptionType().toString(), mProduct.getProductId(), "", "", _page, "GooglePlay").toJson(), 14);
        break;
        case 1:
          notifyPurchaseResult(PaymentResult.Canceled);
        break;
        case 5:
          notifyPurchaseResult(PaymentResult.PendingOrder);
          break;
        default:
          notifyPurchaseResult(handleFailure(responseCode));
        break;
      }

      // Clearing `mProduct` after every answer keeps a later callback from reusing this product;
      // an exception inside the switch skips this reset and is only logged.
      mProduct = null;
    } catch (Exception e) {
      mLogger.debug("onPurchasesUpdated Exception:"+e);
    }
  }
  /**
   * Returns the "purchaseState" value parsed from the JSON in `a()`. A missing key gives 0, and
   * unparsable JSON falls back to `b()`. For example, JSON with "purchaseState":2 returns 2, which
   * `fillPurchasedData` then drops.
   */
  int getUnmaskedPurchaseState(Purchase purchase) {
    int purchaseState = purchase.b();
    try {
      JSONObject purchasechk = new JSONObject(purchase.a());
      purchaseState = purchasechk.optInt("purchaseState", 0);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return purchaseState;
  }
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  @Override
  void prepare(final Activity activity, boolean shouldShowSolution, final PrepareListener listener) {
    mLogger.info("prepare showSolution:"+shouldShowSolution);
    try {
      // Once prepared, callers succeed at once with no new connection; `mPrepared` is cleared only
      // by a disconnect callback.
      if (!mPrepared) {
        // The client is created with the calling activity and with this object as its purchase
        // listener, which is how `onPurchasesUpdated` receives purchase results.
        if (mBillingClient == null)
        {
          mLogger.info("build a new client");
          PendingPurchasesParams mPendingParams =
            PendingPurchasesParams.c()
              .b()
              .c()
              .a();
          mBillingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases(mPendingParams)
            .setListener(this)
            .a();
        }

        mLogger.info("startConnection");
        // Connection is retried on each call while not prepared; a failed setup leaves `mPrepared`
        // false, so the next call connects again.
        mBillingClient.startConnection(new BillingClientStateListener() {

          @Override
          public void onBillingSetupFinished(BillingResult billingResult) {

            int responseCode = billingResult.c();
            mLogger.info("onBillingSetupFinished responseCode:"+ responseCode + " BillingResult:"+billingResult+" mBillClientConnected: "+ mBillClientConnected + " mBillClientConnecting: "+mBillClientConnecting );
            if (responseCode == 0) {
              mPrepared = true;
              InitBuyAdDialog(activity);
              listener.onPrepared(PaymentResult.Successful);
            } else if (responseCode == 5 && (mBillClientConnected || mBillClientConnecting)) {
              mPrepared = true;
              listener.onPrepared(PaymentResult.Successful);
            } else {
              listener.onPrepared(handleFailure(responseCode));
            }
          }
          @Override
          public void onBillingServiceDisconnected() {
            // Clearing the flag makes the next `prepare` call reconnect the same client instead of
            // succeeding at once.
            mPrepared = false;
          }
        });
      }
      else {
        listener.onPrepared(PaymentResult.Successful);
      }
    } catch (Exception e) {
      // If building or connecting throws, the error is only logged and the listener is never
      // called, so the caller gets no result.
      mLogger.debug("prepare Exception:"+e);
    }
  }

}
