/*
 * Shows the signed-in user's membership state and the member benefits, and offers a button that
 * starts a payment. The AuthViewModel comes from the hosting activity's store, so every composable
 * that scopes to the same activity shares its currentUser flow. The status label is recomputed
 * from getMembershipStatus whenever currentUser emits. On first composition, and after a
 * successful payment, the screen calls refreshUserInfo, and the new user record then flows back
 * through currentUser to redraw the card. Payment runs in the composition's coroutine scope:
 * isPaying disables the button while it runs, and message holds the outcome line.
 */
package com.dorvomex.assets.ld.ui.screens

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.stubs.BillingStandIn
import com.dorvomex.assets.ld.ui.components.BackTopAppBar
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 会员开通屏幕：会员状态、会员权益和支付入口
 */
@Composable
fun MembershipPaymentScreen(onBack: () -> Unit) {
    // The cast throws ClassCastException if the composition's context is not itself a
    // ComponentActivity, for example a ContextWrapper around one.
    val authViewModel: AuthViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity)
    val currentUser by authViewModel.currentUser.collectAsState()
    // getMembershipStatus takes no argument, so keying on currentUser is the only thing that makes
    // the label follow a refreshed user. Without the key it would keep the value computed on first
    // composition.
    val membershipStatus = remember(currentUser) { authViewModel.getMembershipStatus() }
    val scope = rememberCoroutineScope()
    var isPaying by remember { mutableStateOf(false) }
    // Null shows no outcome line. Each press clears it before paying, so an old result never sits
    // beside a new attempt.
    var message by remember { mutableStateOf<String?>(null) }

    // Membership comes only from the server's user record.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition.
        authViewModel.refreshUserInfo()
    }

    Scaffold(
        topBar = {
            BackTopAppBar("开通会员", onBack)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = when (membershipStatus) {
                            "active" -> "会员有效"
                            "permanent" -> "永久会员"
                            "expired" -> "会员已过期"
                            else -> "未开通会员"
                        },
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    // Only the active state shows an expiry. A null user or a null
                    // member_expires_at prints the label followed by an empty date.
                    if (membershipStatus == "active") {
                        Text("到期时间：${currentUser?.member_expires_at.orEmpty()}")
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("会员权益", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("免费用户最多添加10个资产")
                    Text("开通会员后不限资产数量")
                }
            }

            Button(
                onClick = {
                    isPaying = true
                    message = null
                    scope.launch {
                        try {
                            // A false result and a thrown exception are reported differently.
                            // False only shows the not-completed text and leaves the user record
                            // alone. An exception is logged and its message is shown.
                            if (BillingStandIn.pay()) {
                                // A payment grants nothing by itself: the server's record decides.
                                authViewModel.refreshUserInfo()
                                // This is set only after refreshUserInfo returns. If that refresh
                                // throws, the catch below shows the failure text even though pay()
                                // returned true.
                                message = "支付成功"
                            } else {
                                message = "支付未完成"
                            }
                        } catch (e: Exception) {
                            Log.e("MembershipPaymentScreen", "支付失败", e)
                            message = "支付失败：${e.message}"
                        } finally {
                            // Runs on success, on false and on exceptions alike, so the button is
                            // always re-enabled once the coroutine ends.
                            isPaying = false
                        }
                    }
                },
                enabled = !isPaying,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("立即开通")
            }

            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
