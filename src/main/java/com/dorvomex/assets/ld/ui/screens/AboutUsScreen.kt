/*
 * Shows the app logo, name and installed version, and lets the user start an update check. The
 * check runs in the activity-scoped UpdateViewModel. This screen collects the checking, result,
 * latest-version and error states and hands them, with the snackbar host, to UpdateCheckEffect,
 * while the button calls checkForUpdate.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.R
import com.dorvomex.assets.ld.data.repository.UpdateRepository
import com.dorvomex.assets.ld.ui.components.BackTopAppBar
import com.dorvomex.assets.ld.ui.viewmodel.UpdateViewModel

/**
 * 关于我们屏幕：应用名称、图标、版本和手动检查更新
 */
@Composable
fun AboutUsScreen(onBack: () -> Unit) {
    // The context must be a ComponentActivity, because it is cast to one to reach the activity's
    // view model store; the cast throws otherwise.
    val context = LocalContext.current
    // The activity's UpdateViewModel feeds the global UpdateDialog, so a found update opens it.
    val updateViewModel: UpdateViewModel = viewModel(viewModelStoreOwner = context as ComponentActivity)
    val isChecking by updateViewModel.isChecking.collectAsState()
    val updateInfo by updateViewModel.updateInfo.collectAsState()
    val isLatestVersion by updateViewModel.isLatestVersion.collectAsState()
    val error by updateViewModel.error.collectAsState()
    // Remembered so UpdateCheckEffect and the Scaffold share one host that survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Read once when the screen enters composition, through a new UpdateRepository, and not read
    // again on recomposition.
    val versionName = remember { UpdateRepository(context).getCurrentVersionName() }

    // Passed as plain values, so the effect sees each new state on recomposition.
    UpdateCheckEffect(
        snackbarHostState = snackbarHostState,
        updateViewModel = updateViewModel,
        isChecking = isChecking,
        updateInfo = updateInfo,
        isLatestVersion = isLatestVersion,
        error = error
    )

    // The Scaffold's snackbar host is where messages raised through snackbarHostState appear.
    Scaffold(
        topBar = {
            BackTopAppBar("关于我们", onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "logo",
                modifier = Modifier.size(96.dp)
            )
            Text(
                text = stringResource(id = R.string.app_name),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(text = "版本 $versionName", style = MaterialTheme.typography.bodyLarge)
            // Disabled while a check runs, so repeated taps cannot start a second check before the
            // first one ends.
            Button(
                onClick = { updateViewModel.checkForUpdate() },
                enabled = !isChecking
            ) {
                Text(if (isChecking) "正在检查..." else "检查更新")
            }
        }
    }
}
