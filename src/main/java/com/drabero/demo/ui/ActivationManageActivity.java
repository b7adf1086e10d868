/*
 * Screen for viewing, setting and clearing the stored activation code. Verifying trims the input
 * and runs GatewayApi.verifyCode on a background thread. Back on the main thread it stores the
 * code, refreshes the label and shows a result dialog. Clearing asks for confirmation, then stores
 * an empty code. Each change goes through GatewayConfig, and refreshCurrent rereads it afterwards
 * so the label matches storage.
 */
package com.drabero.demo.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drabero.demo.R;
import com.drabero.demo.gateway.GatewayApi;
import com.drabero.demo.gateway.GatewayConfig;

/**
 * ActivationManageActivity —— 激活码管理
 *
 * 功能：
 *  - 显示当前绑定的激活码
 *  - 输入新激活码 → 调验证码接口验证
 *  - 验证后保存到 SharedPreferences
 *  - 退出：清空码
 */
public class ActivationManageActivity extends AppCompatActivity {

    /**
     * Looked up once in onCreate and reused by refreshCurrent and verifyAndSave.
     */
    private TextView tvCurrent;
    private EditText etNewCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_manage);

        tvCurrent =  findViewById(R.id.tvCurrentCode);
        etNewCode =  findViewById(R.id.etNewCode);
        Button btnVerify =  findViewById(R.id.btnVerify);
        Button btnClear =  findViewById(R.id.btnClear);
        TextView btnBack =  findViewById(R.id.btnBack);

        refreshCurrent();

        btnVerify.setOnClickListener(v -> verifyAndSave());

        btnClear.setOnClickListener(v -> clearCode());

        btnBack.setOnClickListener(v -> finish());
    }

    private void refreshCurrent() {
        String code = GatewayConfig.getActivationCode(this);
        // An empty value, whether never set or cleared, shows the unset text in one color; any
        // stored code shows in another.
        if (TextUtils.isEmpty(code)) {
            tvCurrent.setText("当前激活码：未设置");
            tvCurrent.setTextColor(0xFFAAAAAA);
        } else {
            tvCurrent.setText("当前激活码：" + code);
            tvCurrent.setTextColor(0xFF52C41A);
        }
    }

    private void verifyAndSave() {
        // Trimmed before both the empty check and saving, so input of only spaces is rejected and
        // stored codes carry no outer spaces.
        String code = etNewCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入激活码", Toast.LENGTH_SHORT).show();
            return;
        }

        Button btnVerify = findViewById(R.id.btnVerify);
        // Disabled until the reply arrives so a second tap cannot start a parallel request.
        btnVerify.setEnabled(false);
        btnVerify.setText("验证中...");

        // The blocking network call stays off the main thread, and the Handler posts the result
        // back because views may only be touched on the main thread.
        new Thread(() -> {
            GatewayApi.VerifyResult vr = GatewayApi.verifyCode(this, code);
            new Handler(Looper.getMainLooper()).post(() -> {
                btnVerify.setEnabled(true);
                btnVerify.setText("验证并保存");

                // 无论成败都保存激活码到本地
                GatewayConfig.setActivationCode(this, code);
                refreshCurrent();
                etNewCode.setText("");
                // A screen left while the check ran has no window for the dialog.
                if (isFinishing() || isDestroyed()) return;

                // A failed check shows vr.msg, which may be empty, or shown as "null" after an
                // exception without a message.
                if (vr.ok()) {
                    new AlertDialog.Builder(this)
                            .setTitle("验证成功")
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("验证失败")
                            .setMessage("激活码：" + code + "\n原因：" + vr.msg)
                            .setPositiveButton("确定", null)
                            .show();
                }
            });
        }).start();
    }

    private void clearCode() {
        new AlertDialog.Builder(this)
                .setTitle("确认退出？")
                .setMessage("退出后，需重新输入激活码。")
                .setPositiveButton("退出", (d, w) -> {
                    // Stores an empty string instead of removing the key; getActivationCode and
                    // getCloudFaceFolder treat that as no code.
                    GatewayConfig.setActivationCode(this, "");
                    refreshCurrent();
                    Toast.makeText(this, "已退出", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
