/*
 * Draws the sign-in screen as one Compose tree: a gradient backdrop with two soft circles, a brand
 * header, account and password inputs, an agreement checkbox, a login button and two registration
 * entries. LoginScreen holds every editable value in saveable state. It passes those values down
 * to stateless private composables, which send edits and taps back through callbacks. Login and
 * registration run in coroutines against the repository, and its loading flag and error text drive
 * the button spinner and the error line. The register dialog and the full-screen web page are
 * drawn over the form only while their state fields are set.
 */
package com.taldefen.travelguard.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.text.withStyle
import com.taldefen.travelguard.R
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.LoginResult
import com.taldefen.travelguard.ui.common.toast
import kotlinx.coroutines.launch

/**
 * Declared without private, so other files can use it, while the remaining palette values below
 * are visible only inside this file.
 */
val LoginTitleColor = Color(0xFF172033)
private val LoginSubColor = Color(0xFF667085)
private val LoginMutedColor = Color(0xFF98A2B3)
private val LoginBlue = Color(0xFF1677FF)
private val LoginBlueDark = Color(0xFF005BFF)
private val LoginCardBorder = Color(0xFFE6ECF6)
/**
 * Slightly translucent white, so the page gradient and the soft circles show faintly through each
 * input card.
 */
private val LoginInputBg = Color.White.copy(alpha = 0.92f)

/**
 * The repository supplies login, registration, the loading flag and the error text. onLoginSuccess
 * gets the LoginResult from either a login or a registration. onBeforeAction runs just before any
 * action that has passed its checks, and does nothing by default.
 */
@Composable
fun LoginScreen(
    repo: AppRepository,
    onLoginSuccess: (LoginResult) -> Unit,
    onOpenScanRegister: () -> Unit,
    onBeforeAction: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The field starts from the current session's account, or empty when there is no session. The
    // stored last login name may replace it once in the effect below. rememberSaveable keeps this
    // and the other fields across configuration changes and state restoration.
    var account by rememberSaveable { mutableStateOf(repo.session?.account ?: "") }
    // Starts empty, so only a stored last password can fill it without typing.
    var password by rememberSaveable { mutableStateOf("") }
    // Agreement starts unchecked, and every action below checks it before doing anything.
    var agreed by rememberSaveable { mutableStateOf(false) }

    // The register dialog's fields are held here, not inside the dialog, so closing and reopening
    // the dialog shows the earlier name and mobile again.
    var showRegister by rememberSaveable { mutableStateOf(false) }
    var registerName by rememberSaveable { mutableStateOf("") }
    var registerMobile by rememberSaveable { mutableStateOf("") }

    // A non-blank webUrl opens the in-app page and webTitle labels it; clearing both closes it.
    var webTitle by rememberSaveable { mutableStateOf("") }
    var webUrl by rememberSaveable { mutableStateOf("") }

    // Prefill the last used credentials
    var prefilled by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Runs when this screen enters composition; the saved flag keeps a recreated screen from
        // overwriting restored edits. Only non-blank stored values are applied, so an empty stored
        // name keeps the session account instead of clearing the field.
        if (prefilled) return@LaunchedEffect
        prefilled = true
        val storage = AuthStorage(context)

        // The stored name goes straight into account, skipping the digit filter that typed input
        // passes through, so it is shown exactly as stored.
        storage.getLastLoginName()
            ?.takeIf { it.isNotBlank() }
            ?.let { account = it }

        storage.getLastPassword()
            ?.takeIf { it.isNotBlank() }
            ?.let { password = it }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFF4F8FF),
                        Color(0xFFFFFFFF),
                        Color(0xFFF7FAFF),
                    )
                )
            ),
    ) {
        // Box draws children in order, so both circles sit beneath the form drawn after them. This
        // one is shifted 72dp left of the start edge, so part of its 190dp circle falls off
        // screen.
        SoftLight(
            modifier = Modifier
                .size(190.dp)
                .offset(x = (-72).dp, y = 48.dp),
            color = LoginBlue.copy(alpha = 0.12f),
        )

        // Aligned to the bottom-end corner, then moved 96dp right and 60dp up, so about 96dp of
        // its 220dp width lies past the right edge.
        SoftLight(
            modifier = Modifier
                .size(220.dp)
                .align(Alignment.BottomEnd)
                .offset(x = 96.dp, y = (-60).dp),
            color = Color(0xFF00D2FF).copy(alpha = 0.10f),
        )

        // Scrolling lets the form stay reachable when the keyboard or a short screen leaves less
        // height than the content. The padding comes after verticalScroll, so it pads the scrolled
        // content rather than the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 22.dp,
                    end = 22.dp,
                    top = 46.dp,
                    bottom = 30.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BrandHeader()

            Spacer(modifier = Modifier.height(28.dp))

            // The numeric keyboard is only a hint, so the filter does the real work of keeping
            // digits only. For example, pasting "138 00a1" stores "138001". Char.isDigit also
            // accepts digits from other scripts.
            LoginInputBox(
                label = "账号 / 手机号",
                value = account,
                placeholder = "请输入账号 / 手机号",
                icon = "人",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                onValueChange = { input ->
                    account = input.filter { it.isDigit() }
                },
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Input is stored unchanged, and the password transformation only masks how it is
            // shown.
            LoginInputBox(
                label = "登录密码",
                value = password,
                placeholder = "请输入密码",
                icon = "锁",
                isPassword = true,
                onValueChange = { password = it },
            )

            Spacer(modifier = Modifier.height(13.dp))

            // Tapping the row toggles agreement. Tapping either link sets webTitle and webUrl,
            // which opens InAppWebDialog further down.
            AgreementRow(
                checked = agreed,
                onToggle = { agreed = !agreed },
                onPrivacy = {
                    webTitle = "隐私政策"
                    webUrl = PRIVACY_POLICY_URL
                },
                onAgreement = {
                    webTitle = "用户协议"
                    webUrl = USER_AGREEMENT_URL
                },
            )

            Spacer(modifier = Modifier.height(26.dp))

            // The button ignores taps while repo.authLoading is true.
            GradientLoginButton(
                loading = repo.authLoading,
                onClick = {
                    when {
                        // The checks run in order and stop at the first failure, so only one toast
                        // appears. With both account and password empty, only the account message
                        // shows. isBlank also treats whitespace-only input as missing.
                        account.isBlank() -> {
                            toast(context, "请输入账号或手机号")
                        }

                        password.isBlank() -> {
                            toast(context, "请输入密码")
                        }

                        !agreed -> {
                            toast(context, "请先同意用户协议和隐私政策")
                        }

                        else -> {
                            // Runs synchronously, before the login coroutine starts.
                            onBeforeAction()

                            // The coroutine belongs to this composition's scope, so it is
                            // cancelled if the screen leaves composition. A null result skips
                            // onLoginSuccess and the screen stays as it is.
                            scope.launch {
                                repo.login(account, password, agreed)?.let { onLoginSuccess(it) }
                            }
                        }
                    }
                },
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Two equal-width buttons share the row through weight(1f). Each checks agreement
            // first and returns early with a toast, so onBeforeAction is not called in that case.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(22.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp),
                    onClick = {
                        if (!agreed) {
                            toast(context, "请先同意用户协议和隐私政策")
                            return@OutlinedButton
                        }
                        onBeforeAction()
                        showRegister = true
                    },
                ) {
                    // One line, clipped rather than ellipsized. The small 6dp horizontal padding
                    // leaves room for the label in a half-width button.
                    Text(
                        text = "去注册",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                    )
                }

                Button(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFEEF5FF),
                        contentColor = LoginBlue,
                    ),
                    contentPadding = PaddingValues(horizontal = 6.dp),
                    onClick = {
                        if (!agreed) {
                            toast(context, "请先同意用户协议和隐私政策")
                            return@Button
                        }
                        onBeforeAction()
                        onOpenScanRegister()
                    },
                ) {
                    Text(
                        text = "扫码注册",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                    )
                }
            }

            // Shown only while the repository reports a non-null error. The spacer sits inside
            // let, so no gap is left when there is no error.
            repo.authError?.let { error ->
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
        }

        // Drawn over the form while showRegister is true. Dismissing only hides it and keeps
        // registerName and registerMobile.
        if (showRegister) {
            RegisterDialog(
                registerName = registerName,
                registerMobile = registerMobile,
                onNameChange = { registerName = it },
                onMobileChange = { input ->
                    registerMobile = input.filter { it.isDigit() }
                },
                onDismiss = { showRegister = false },
                onConfirm = {
                    when {
                        registerName.isBlank() -> toast(context, "请输入姓名")
                        registerMobile.isBlank() -> toast(context, "请输入手机号")
                        !agreed -> toast(context, "请先同意用户协议和隐私政策")
                        else -> {
                            onBeforeAction()

                            scope.launch {
                                // The dialog closes only on a non-null result. On null it stays
                                // open with its inputs kept, so the user can confirm again.
                                repo.register(registerName, registerMobile, agreed)?.let { result ->
                                    showRegister = false
                                    onLoginSuccess(result)
                                }
                            }
                        }
                    }
                },
            )
        }

        // Drawn last in the Box, so the page covers the form and any open register dialog content
        // behind it. onClose clears both fields, which removes the page.
        if (webUrl.isNotBlank()) {
            InAppWebDialog(
                title = webTitle,
                url = webUrl,
                onClose = {
                    webUrl = ""
                    webTitle = ""
                },
            )
        }
    }
}

/**
 * Clips a box to a circle and fills it with a translucent colour, used as a decorative glow. The
 * caller's modifier sets its size and position.
 */
@Composable
private fun SoftLight(
    modifier: Modifier,
    color: Color,
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(color)
            .blur(20.dp),
    )
}

/**
 * The column aligns to the start, but the logo box overrides that with align(CenterHorizontally),
 * so only the logo is centred and the text lines stay left-aligned.
 */
@Composable
private fun BrandHeader() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // shadow comes before clip so the shadow is drawn around the rounded shape rather than
        // clipped away. The input card and login button follow the same order.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(88.dp)
                .shadow(
                    elevation = 18.dp,
                    shape = RoundedCornerShape(28.dp),
                    ambientColor = Color(0xFF1D4ED8).copy(alpha = 0.12f),
                    spotColor = Color(0xFF1D4ED8).copy(alpha = 0.12f),
                )
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White.copy(alpha = 0.86f)),
            contentAlignment = Alignment.Center,
        ) {
            // A 74dp logo inside the 88dp box leaves a 7dp margin on each side. Crop fills the
            // square and trims any overflow. A null contentDescription marks the image as
            // decorative to accessibility services.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(74.dp)
                    .clip(RoundedCornerShape(24.dp)),
            )
        }

        Spacer(modifier = Modifier.height(30.dp))

        Text(
            text = "游导小智",
            color = LoginTitleColor,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )

        Spacer(modifier = Modifier.height(13.dp))

        Text(
            text = "四维人员安全监测系统",
            color = LoginSubColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )

        Spacer(modifier = Modifier.height(5.dp))

        Text(
            text = "旅行社专用版",
            color = LoginMutedColor,
            fontSize = 15.sp,
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = "让团队管理更清晰，让游客出行更安心",
            color = Color(0xFF7A8AA0),
            fontSize = 13.sp,
        )
    }
}

/**
 * A stateless input card: the caller owns the value and any filtering, and gets every edit through
 * onValueChange. When trailing is given, it is placed after an 8dp gap at the end of the row.
 */
@Composable
private fun LoginInputBox(
    label: String,
    value: String,
    placeholder: String,
    icon: String,
    isPassword: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    trailing: (@Composable () -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    // Fixed at 68dp high, with the inner horizontal padding applied last so it does not shrink the
    // border or the shadow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(24.dp),
                ambientColor = Color(0xFF1F3858).copy(alpha = 0.07f),
                spotColor = Color(0xFF1F3858).copy(alpha = 0.07f),
            )
            .clip(RoundedCornerShape(24.dp))
            .background(LoginInputBg)
            .border(
                width = 1.dp,
                color = LoginCardBorder.copy(alpha = 0.95f),
                shape = RoundedCornerShape(24.dp),
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(33.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFF3F7FF),
                            Color(0xFFEAF1FF),
                        )
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = icon,
                color = LoginSubColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(modifier = Modifier.width(13.dp))

        // weight(1f) gives the label and text field whatever width is left after the icon and any
        // trailing content.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = LoginMutedColor,
                fontSize = 12.sp,
            )

            Spacer(modifier = Modifier.height(4.dp))

            val textStyle = TextStyle(
                color = LoginTitleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )

            // singleLine stops Enter from adding line breaks. The visual transformation changes
            // only what is displayed, so onValueChange still receives the real text.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                visualTransformation = if (isPassword) {
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                cursorBrush = SolidColor(LoginBlue),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The placeholder shows while the value is blank, including whitespace
                        // only. For example, "  " still shows the hint behind the spaces.
                        // innerTextField is drawn after it, so the caret and text sit on top.
                        if (value.isBlank()) {
                            Text(
                                text = placeholder,
                                color = Color(0xFFA6B0C1),
                                fontSize = 15.sp,
                            )
                        }

                        innerTextField()
                    }
                },
            )
        }

        trailing?.let {
            Spacer(modifier = Modifier.width(8.dp))
            it()
        }
    }
}

/**
 * Renders the checkbox and the link sentence. The checked state lives in the caller, and the row
 * reports toggles and link taps through the three callbacks.
 */
@Composable
private fun AgreementRow(
    checked: Boolean,
    onToggle: () -> Unit,
    onPrivacy: () -> Unit,
    onAgreement: () -> Unit,
) {
    // The whole row is clickable, so the box and the gaps around the text toggle agreement.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A transparent gradient is used when unchecked so both branches pass a Brush. The check
        // mark is drawn only when checked.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(
                    if (checked) Brush.horizontalGradient(listOf(LoginBlue, LoginBlueDark))
                    else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
                )
                .border(
                    width = 1.5.dp,
                    color = if (checked) LoginBlue else LoginMutedColor,
                    shape = RoundedCornerShape(5.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Text(
                    text = "✓",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }

        Spacer(modifier = Modifier.width(9.dp))

        // Each link span is pushed with its own tag and popped after its text, so only the link
        // characters carry a tag. A tap on the joining word between the links matches neither.
        val annotated = buildAnnotatedString {
            append("我已阅读并同意")

            pushStringAnnotation("privacy", "privacy")
            withStyle(
                SpanStyle(
                    color = LoginBlue,
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                )
            ) {
                append("《隐私政策》")
            }
            pop()

            append("和")

            pushStringAnnotation("agreement", "agreement")
            withStyle(
                SpanStyle(
                    color = LoginBlue,
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                )
            ) {
                append("《用户协议》")
            }
            pop()
        }

        // onClick receives the character offset of the tap. A query with start and end both set to
        // that offset returns the annotations covering that character. The two spans do not
        // overlap, so at most one callback fires per tap.
        ClickableText(
            text = annotated,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium.copy(
                color = LoginSubColor,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            ),
            onClick = { offset ->
                annotated.getStringAnnotations(tag = "privacy", start = offset, end = offset)
                    .firstOrNull()
                    ?.let { onPrivacy() }

                annotated.getStringAnnotations(tag = "agreement", start = offset, end = offset)
                    .firstOrNull()
                    ?.let { onAgreement() }
            },
        )
    }
}

/**
 * The button is not clickable while loading, so repeated taps during a request do nothing. The
 * label switches between the spinner row and the plain text.
 */
@Composable
private fun GradientLoginButton(
    loading: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(24.dp),
                ambientColor = LoginBlue.copy(alpha = 0.28f),
                spotColor = LoginBlue.copy(alpha = 0.28f),
            )
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(LoginBlue, LoginBlueDark),
                )
            )
            .clickable(enabled = !loading) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "登录中",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        } else {
            Text(
                text = "立即登录",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
        }
    }
}

/**
 * A stateless dialog: the values and validation live in LoginScreen. A tap outside, a back press
 * or the cancel button all call onDismiss.
 */
@Composable
private fun RegisterDialog(
    registerName: String,
    registerMobile: String,
    onNameChange: (String) -> Unit,
    onMobileChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = {
            Text("注册账号")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                LoginInputBox(
                    label = "姓名",
                    value = registerName,
                    placeholder = "请输入姓名",
                    icon = "人",
                    onValueChange = onNameChange,
                )

                LoginInputBox(
                    label = "手机号",
                    value = registerMobile,
                    placeholder = "请输入手机号",
                    icon = "号",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    onValueChange = onMobileChange,
                )

                // A fixed note under the fields. Confirming sends only the name and mobile to
                // repo.register.
                Text(
                    text = "默认密码：123456",
                    color = Color(0xFF8A94A6),
                    fontSize = 13.sp,
                )
            }
        },
    )
}

/**
 * Built as a full-size Surface, not a dialog window, so it covers the screen only because
 * LoginScreen draws it last in its Box. The close button is the way out handled here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InAppWebDialog(
    title: String,
    url: String,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        color = Color.White,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = {
                    Text(title)
                },
                navigationIcon = {
                    TextButton(onClick = onClose) {
                        Text("✕")
                    }
                },
            )

            // factory runs once when the view is created and loads the URL. update runs on
            // recomposition and reloads only when the WebView's current URL differs from the
            // requested one.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        // Assigning a plain WebViewClient keeps link taps inside this WebView
                        // instead of handing them to an outside browser app.
                        webViewClient = WebViewClient()
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        // Together with loadWithOverviewMode, this lays pages out at their wide
                        // viewport and zooms out to fit the screen width.
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        loadUrl(url)
                    }
                },
                update = { webView ->
                    if (webView.url != url) webView.loadUrl(url)
                },
            )
        }
    }
}
