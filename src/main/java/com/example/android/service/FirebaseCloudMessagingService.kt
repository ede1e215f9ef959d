/*
 * Handles incoming push messages whose data map carries an "extra" JSON string with a notification
 * type. For the geo-object task type, it saves the togo id to shared preferences. When a network
 * is connected, it also starts a request on the IO dispatcher. The answered type does the same,
 * but only after fetching this device's instance token and finding it differs from the sender
 * token. The reset type only sets a boolean flag in preferences.
 */
package com.example.android.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.example.android.utility.NOTIFICATION_TYPE
import com.example.android.utility.putInSharedPreferences
import com.example.android.utility.saveTogoIdInSharedPreferences
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class FirebaseCloudMessagingService : FirebaseMessagingService() {
    companion object {
        private const val FCM_SERVICE_TAG = "[FCMService]"
        const val NOTIFY_ID = 1001  // Номер уведомления
        const val CHANNEL_ID = "notification_channel_id"  // Строковый идентификатор канала
        const val CHANNEL_NAME = "notification_channel"  // Название канала
        const val CHANNEL_DESCRIPTION = "my_notification_channel"  // Описание канала
        /**
         * These keys are looked up inside the JSON object parsed from the "extra" data entry.
         */
        const val NOTIFICATION_TYPE_TAG = "notification_type"
        const val TOGO_ID_TAG = "togo_id"
        const val SENDER_TOKEN_TAG = "sender_token"
    }

    /**
     * The refreshed token is only logged; it is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String?) {
        Log.v(FCM_SERVICE_TAG, "Refreshed token: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.v(FCM_SERVICE_TAG, "onMessageReceived called")
        if (remoteMessage == null) // проверка входных данных
            return
        if (remoteMessage.data.isNullOrEmpty()) // сообщение без данных не обрабатывается
            return
        // Only the "extra" entry of the data map is read; other entries are ignored.
        val extraRaw = remoteMessage.data["extra"]
        val extra = JSONObject(extraRaw)

        // isNull is true both for a missing key and for a JSON null, so such messages are dropped
        // silently.
        if (!extra.isNull(NOTIFICATION_TYPE_TAG)) {
            // org.json getInt also coerces numeric strings, so a type sent as "2" is read as 2.
            val notificationType = extra.getInt(NOTIFICATION_TYPE_TAG)

            if (notificationType == NOTIFICATION_TYPE.TASK_ON_GEO_OBJECT.value) {
                val togoId = extra.getInt(TOGO_ID_TAG)
                // сохранение информации о сообщение на будущее
                saveTogoIdInSharedPreferences(this, togoId)
                val requestParams = listOf(TOGO_ID_TAG to togoId)
                if (checkInternetConnection()) {
                    val getTasksOnGeoObjectService =
                        GetTaskOnGeoObjectService(requestParams, this)
                    // GlobalScope is not tied to this service's lifecycle, so the request can keep
                    // running after onMessageReceived returns or the service is destroyed.
                    GlobalScope.launch(Dispatchers.IO) {
                        getTasksOnGeoObjectService.makeRequest()
                    }
                }
            } else if (notificationType == NOTIFICATION_TYPE.TASK_ON_GEO_OBJECT_ANSWERED.value) {
                val notificationSenderToken = extra.getString(SENDER_TOKEN_TAG)
                // The token arrives asynchronously, so the comparison and any request happen in
                // this listener, after onMessageReceived has returned.
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
                    // A null token becomes the text "null" through toString() and is compared as
                    // that string.
                    val deviceToken = it.result?.token.toString()
                    if (deviceToken != notificationSenderToken) {  // проверка, что уведомление пришло на все устройства кроме того, с которого был произведен запрос
                        Log.v(FCM_SERVICE_TAG, "Answers weren't sent from this device: token != sender_token")
                        val togoId = extra.getInt(TOGO_ID_TAG)
                        saveTogoIdInSharedPreferences(this, togoId)
                        val requestParams = listOf(TOGO_ID_TAG to togoId)
                        if (checkInternetConnection()) {
                            val getTasksOnGeoObjectService =
                                GetTaskOnGeoObjectService(requestParams, this)
                            GlobalScope.launch(Dispatchers.IO) {
                                getTasksOnGeoObjectService.makeRequest()
                            }
                        }
                    } else {
                        Log.v(FCM_SERVICE_TAG, "token = sender_token")
                    }
                }
            } else if (notificationType == NOTIFICATION_TYPE.RESET_BMBS_TASK_ON_GEO_OBJECT.value) {
                // This path starts no request and saves no togo id; it only stores the flag as
                // true.
                putInSharedPreferences(applicationContext, "reset_bmsb_togo" to true)
            }
        }
    }

    /**
     * Only logs, then keeps the superclass behaviour.
     */
    override fun onDeletedMessages() {
        Log.v(FCM_SERVICE_TAG, "onDeletedMessages called")
        super.onDeletedMessages()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.v(FCM_SERVICE_TAG, "onDestroy called")
    }

    /**
     * Called before each request so that an offline message only saves the togo id.
     */
    fun checkInternetConnection() : Boolean {
        val activeNetwork: NetworkInfo? = (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // activeNetworkInfo is null when there is no default network; comparing with true turns
        // that null into false.
        return activeNetwork?.isConnected == true
    }
}
