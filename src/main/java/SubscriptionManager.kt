/*
 * Tracks the user's Amazon Appstore subscription through PurchasingService and publishes the
 * results as two StateFlows. initialize registers the listener and then asks for user data and
 * product data. A successful user-data reply triggers a full purchase-history query. Purchase
 * replies and purchase-history pages both pass receipts to handleReceipt, which fulfills a live
 * subscription receipt and publishes Subscribed. Failed user-data, purchase or history requests
 * publish an Error, while a failed product-data request is only logged.
 */
import android.content.Context
import android.util.Log
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse
import com.ellenex.app.ui.main.currentUserId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SubscriptionManager(private val context: Context) {

    /**
     * The states the UI observes. Loading is the starting value, and checkSubscriptionStatus sets
     * it again while waiting for the store to reply.
     */
    sealed class SubscriptionState {
        object Loading : SubscriptionState()
        object NotSubscribed : SubscriptionState()
        data class Subscribed(val sku: String, val receiptId: String, val expirationDate: Long?) : SubscriptionState()
        data class Error(val message: String) : SubscriptionState()
    }

    /**
     * Only this class writes the mutable flow. As a StateFlow it keeps just the latest value and
     * does not emit a value equal to the current one.
     */
    private val _subscriptionState = MutableStateFlow<SubscriptionState>(SubscriptionState.Loading)
    val subscriptionState: StateFlow<SubscriptionState> = _subscriptionState.asStateFlow()

    private val _availableProducts = MutableStateFlow<List<Product>>(emptyList())
    val availableProducts: StateFlow<List<Product>> = _availableProducts.asStateFlow()

    companion object {
        const val MONTHLY_SUB_SKU = "pb-subscription-monthly"
        const val YEARLY_SUB_SKU = "com.yourapp.subscription.yearly"
        private const val TAG = "SubscriptionManager"
    }

    /**
     * The SDK calls these callbacks asynchronously, one for each matching PurchasingService
     * request, so the listener must be registered before any request is made.
     */
    private val purchasingListener: PurchasingListener = object : PurchasingListener {
        override fun onUserDataResponse(response: UserDataResponse) {
            when (response.requestStatus) {
                UserDataResponse.RequestStatus.SUCCESSFUL -> {
                    // The user ID goes into the shared top-level currentUserId before the
                    // purchase-history query starts.
                    currentUserId = response.userData.userId
                    Log.d(TAG, "User ID: $currentUserId")
                    // Now that we have the user ID, let's check for purchases
                    PurchasingService.getPurchaseUpdates(true)
                }
                UserDataResponse.RequestStatus.FAILED, UserDataResponse.RequestStatus.NOT_SUPPORTED -> {
                    _subscriptionState.value = SubscriptionState.Error("Failed to get user data")
                }
                else -> {}
            }
        }

        override fun onProductDataResponse(response: ProductDataResponse) {
            when (response.requestStatus) {
                ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                    // productData is keyed by SKU, and only its values are kept. A requested SKU
                    // that the store does not know is simply left out of the list.
                    val products = response.productData.values.toList()
                    _availableProducts.value = products
                    Log.d(TAG, "Products loaded: ${products.map { it.sku }}")
                }
                else -> Log.e(TAG, "Failed to get product data")
            }
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            when (response.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    handleReceipt(response.receipt)
                }
                // Leaves the state unchanged, so whatever was published last stays visible.
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    Log.d(TAG, "Already purchased")
                }
                PurchaseResponse.RequestStatus.INVALID_SKU -> {
                    _subscriptionState.value = SubscriptionState.Error("Invalid product")
                }
                PurchaseResponse.RequestStatus.FAILED, PurchaseResponse.RequestStatus.NOT_SUPPORTED -> {
                    _subscriptionState.value = SubscriptionState.Error("Purchase failed")
                }
                else -> {}
            }
        }

        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            when (response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    // Check if the user has an active subscription
                    val activeSubscription = response.receipts.firstOrNull {
                        // Takes the first subscription receipt in this page that is not canceled.
                        // For example, a page holding a canceled monthly receipt and a live yearly
                        // receipt yields the yearly one.
                        it.productType == ProductType.SUBSCRIPTION && !it.isCanceled
                    }

                    if (activeSubscription != null) {
                        handleReceipt(activeSubscription)
                    } else {
                        _subscriptionState.value = SubscriptionState.NotSubscribed
                    }

                    // Asks for the next page with false. That page comes back through this same
                    // callback, and the state is judged again from that page's receipts alone.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false)
                    }
                }
                else -> {
                    _subscriptionState.value = SubscriptionState.Error("Failed to check purchases")
                }
            }
        }
    }

    /**
     * Repeats the type and canceled checks because purchase replies reach this method without any
     * filtering. A receipt that fails them leaves the state as it was.
     */
    private fun handleReceipt(receipt: Receipt) {
        if (receipt.productType == ProductType.SUBSCRIPTION && !receipt.isCanceled) {
            // Tells the store the receipt was delivered before Subscribed is published.
            PurchasingService.notifyFulfillment(receipt.receiptId, FulfillmentResult.FULFILLED)

            _subscriptionState.value = SubscriptionState.Subscribed(
                sku = receipt.sku,
                receiptId = receipt.receiptId,
                expirationDate = receipt.cancelDate?.time
            )

            verifyReceiptWithServer(receipt)
        }
    }

    /**
     * The listener is registered first so that the replies to getUserData and getProductData have
     * somewhere to go.
     */
    fun initialize() {
        PurchasingService.registerListener(context, purchasingListener)
        PurchasingService.getUserData()

        // Get available products
        val skus = setOf(MONTHLY_SUB_SKU, YEARLY_SUB_SKU)
        // Both SKUs are requested in one call, and the answer arrives in onProductDataResponse.
        PurchasingService.getProductData(skus)
    }

    /**
     * Returns nothing. The outcome arrives later in onPurchaseResponse.
     */
    fun purchase(sku: String) {
        PurchasingService.purchase(sku)
    }

    fun checkSubscriptionStatus() {
        // Passing true asks for the purchase history from the beginning, not only the changes
        // since the last query.
        _subscriptionState.value = SubscriptionState.Loading
        PurchasingService.getPurchaseUpdates(true)
    }

    private fun verifyReceiptWithServer(receipt: Receipt) {
        // Server-side receipt validation is not implemented.
    }
}
