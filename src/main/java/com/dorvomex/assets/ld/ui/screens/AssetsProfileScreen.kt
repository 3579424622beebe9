package com.dorvomex.assets.ld.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel

/**
 * 我的/设置屏幕：会员卡片和设置入口
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetsProfileScreen(
    onCategoryManagement: () -> Unit,
    onLogin: () -> Unit,
    onMembershipPayment: () -> Unit,
    onAboutUs: () -> Unit,
    onExperiencePlan: () -> Unit,
    onAccountInfo: () -> Unit,
    onAdvancedSettings: () -> Unit,
    onLogout: () -> Unit
) {
    // The activity's AuthViewModel is the one AppNavigation watches, so membership and logout
    // changes made elsewhere show here at once.
    val authViewModel: AuthViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity)
    val currentUser by authViewModel.currentUser.collectAsState()
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    val membershipStatus = remember(currentUser) { authViewModel.getMembershipStatus() }

    // Membership comes only from the server's user record, so it is read again on entry.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn == true) {
            authViewModel.refreshUserInfo()
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("设置") }) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 会员卡片
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                AssetsProfileCardContent(
                    membershipStatus = membershipStatus,
                    onNavigateToMembershipPayment = onMembershipPayment,
                    currentUser = currentUser
                )
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                if (isLoggedIn == true) {
                    ProfileMenuItem(Icons.Default.Person, currentUser?.nickname ?: currentUser?.email ?: "账户信息", onAccountInfo)
                } else {
                    ProfileMenuItem(Icons.Default.Person, "登录", onLogin)
                }
                HorizontalDivider()
                ProfileMenuItem(Icons.Default.Category, "分类管理", onCategoryManagement)
                HorizontalDivider()
                ProfileMenuItem(Icons.Default.Settings, "高级设置", onAdvancedSettings)
                HorizontalDivider()
                ProfileMenuItem(Icons.Default.Science, "体验计划", onExperiencePlan)
                HorizontalDivider()
                ProfileMenuItem(Icons.Default.Info, "关于我们", onAboutUs)
            }

            if (isLoggedIn == true) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    ProfileMenuItem(Icons.AutoMirrored.Filled.ExitToApp, "退出登录", onLogout)
                }
            }
        }
    }
}

@Composable
private fun ProfileMenuItem(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(16.dp))
        Text(title, style = MaterialTheme.typography.bodyLarge)
    }
}
