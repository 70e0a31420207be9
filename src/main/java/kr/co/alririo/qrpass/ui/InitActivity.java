/*
 * Runs the first-time verification screen. The user enters a service code and a certification
 * code, and the activity turns them into a provisioning call followed by an authCode request to
 * the server. The service code is stored in the shared ParameterConstants.CUST_ID before
 * provisioning, and request_AuthCode reads it back when it builds the authCode parameter. When
 * ParameterConstants.isHttps is set, the device id is encrypted on the device; otherwise it is
 * first sent to an encrypt endpoint and that endpoint's result is forwarded. result_AuthCode
 * handles the reply: result A2 saves the customer fields and moves on to MainActivity, and result
 * A12 opens RequestDialog.
 */
package kr.co.alririo.qrpass.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.regex.Pattern;

import kr.co.alririo.qrpass.R;
import kr.co.alririo.qrpass.listener.CompleteListener;
import kr.co.alririo.qrpass.listener.RequestListener;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.dialog.RequestDialog;
import kr.co.alririo.qrpass.util.AES128Cipher;
import kr.co.alririo.qrpass.util.CommonUtility;
import kr.co.alririo.qrpass.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	초기 인증 페이지
 */
public class InitActivity extends BaseActivity
{
	private EditText serviceCodeEditText = null;
	private EditText certificationCodeEditText = null;

	/**
	 * Request code passed to requestPermissions in onCreate and matched again in
	 * onRequestPermissionsResult.
	 */
	private final int PERMISSION_REQUEST_READ_PHONE_STATE = 1010;
	/**
	 * Request code for every RequestDialog launch. onActivityResult matches it to clear the
	 * certification field.
	 */
	private final int REQUEST_CODE_DIALOG = 1110;


    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);

		DebugLog.e("InitActivity onCreate()");
		// Marks the init screen as the root activity in shared static state that other screens can
		// read.
		ParameterConstants.ROOT_ACTIVITY = ParameterConstants.ACTIVITY.INIT;

		// The permission is only requested here. A denial is handled in onRequestPermissionsResult
		// by a dialog that ends the process.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(InitActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_READ_PHONE_STATE);
		}

		/* 서비스코드 입력폼 */
		serviceCodeEditText = findViewById(R.id.service_code_edit_text);
		// Asks the keyboard to start in English mode. The field's filters still enforce the
		// allowed characters.
		serviceCodeEditText.setPrivateImeOptions("defaultInputmode=english;");
		// Filters run in array order, so AllCaps upper-cases the input before filterAlphaNumber
		// checks it. Typing "ab1" becomes "AB1" and passes.
		serviceCodeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), filterAlphaNumber});

		/* 인증코드 입력폼 */
		certificationCodeEditText = findViewById(R.id.certification_code_edit_text);
		// Clearing the transformation method shows the certification code as plain text instead of
		// masking it.
		certificationCodeEditText.setTransformationMethod(null);
		certificationCodeEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent keyEvent)
			{
				// Enter submits only on key-down and only once at least 6 characters are typed, so
				// a 5-character code does nothing. Both branches return false, which leaves the
				// key event unconsumed.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					if (certificationCodeEditText.getText().length() >= 6 )
					{
						startRequest();
					}
					return false;
				}
				return false;
			}
		});

		/* 취소 버튼 */
		findViewById(R.id.init_cancel_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DebugLog.e("cancel button()");
				// Sends the task to the background, finishes the activity and then kills the whole
				// process, so cancel exits the app.
				moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		/* 확인 버튼 */
		findViewById(R.id.init_confirm_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DebugLog.e("confirm button()");
				startRequest();
			}
		});

		/* QR 재요청 텍스트 */
		findViewById(R.id.re_request_text).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DebugLog.e("re request button");
				showRequestDialog();
			}
		});
	}

	/**
	 * Checks the service code first and the certification code second, showing a toast for the
	 * first empty one and stopping there. A request is made only when both fields hold text.
	 */
	private void startRequest()
	{
		String serviceCode = serviceCodeEditText.getText().toString();
		if (TextUtils.isEmpty(serviceCode))
		{
			Toast.makeText(InitActivity.this, getString(R.string.init_toast_service_code), Toast.LENGTH_SHORT).show();
		}
		else
		{
			String certificationCode = certificationCodeEditText.getText().toString();
			if (TextUtils.isEmpty(certificationCode))
			{
				Toast.makeText(InitActivity.this, getString(R.string.init_toast_certification_code), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Setting CUST_ID before provisioning matters because request_AuthCode appends it
				// to the authCode parameter after an "|" separator.
				ParameterConstants.CUST_ID = serviceCode;
				request_Provisioning(new CompleteListener()
				{
					@Override
					public void onComplete()
					{
						// The certification field is read again when provisioning completes, so
						// its text at that moment is what gets sent.
						request_AuthCode(certificationCodeEditText.getText().toString());
					}
				});
			}
		}
	}


	private void request_AuthCode(final String authCode)
	{
		// Loading is shown here and hidden in result_AuthCode or in the error paths of the encrypt
		// call.
		showLoading();
		final String pushYn;
		String pushToken = FirebaseInstanceId.getInstance().getToken();
		// Without a Firebase token, a random string stands in for the push token and pushYn
		// becomes "N". The token still feeds the encryption key or the encrypt request.
		if (TextUtils.isEmpty(pushToken))
		{
			pushToken = CommonUtility.createRandomString();
			pushYn = "N";
		}
		else
		{
			pushYn = "Y";
		}

		if(ParameterConstants.isHttps){
			String deviceAlias = CommonUtility.getDeviceAlias();
			String deviceId = CommonUtility.getUUID(this);
			// The AES key is derived from the push token, so the same token must be used for the
			// key and for the pushToken parameter sent with it.
			String key = CommonUtility.getDeviceIdEncryptKey(pushToken);
			try
			{
				deviceId = AES128Cipher.AES_Encode(deviceId, key);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			HashMap<String, String> parameterList = new HashMap<>();
			parameterList.put("authCode", ParameterConstants.AUTHCODE_SMSAUTH + authCode + "|" + ParameterConstants.CUST_ID);
			parameterList.put("deviceId", deviceId);
			parameterList.put("pushToken", pushToken);
			parameterList.put("pushYn", pushYn);
			parameterList.put("deviceType", "ANDROID");
			parameterList.put("deviceAlias", deviceAlias);

			HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.AUTHCODE, parameterList, new RequestListener()
			{
				@Override
				public void onResponse(ParameterConstants.API api, String response)
				{
					result_AuthCode(response);
				}
			});
			httpRequest.execute();
		}else{
			HashMap<String, String> parameterList = new HashMap<>();
			// The UUID and push token are joined with a tab. The server returns the combined
			// value, and it is forwarded below as deviceIdAndEtc.
			parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + CommonUtility.getUUID(this) + "\t" + pushToken);

			HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.ETC_ENCRYPT, parameterList, new RequestListener()
			{
				@Override
				public void onResponse(ParameterConstants.API api, String response)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(response);
						String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
						String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
						// A failed header stops the chain here: loading is hidden and the server's
						// message is toasted, and no authCode request is made.
						if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS))
						{
							hideLoading();
							Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Only the "result" string of the first body element is forwarded.
							String deviceIdAndEtc = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
							String deviceAlias = CommonUtility.getDeviceAlias();
							HashMap<String, String> parameterList = new HashMap<>();
							parameterList.put("authCode", ParameterConstants.AUTHCODE_SMSAUTH + authCode + "|" + ParameterConstants.CUST_ID);
							parameterList.put("deviceIdAndEtc", deviceIdAndEtc);
							parameterList.put("pushYn", pushYn);
							parameterList.put("deviceType", "ANDROID");
							parameterList.put("deviceAlias", deviceAlias);

							HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.AUTHCODE, parameterList, new RequestListener()
							{
								@Override
								public void onResponse(ParameterConstants.API api, String response)
								{
									result_AuthCode(response);
								}
							});
							httpRequest.execute();
						}
					}
					catch (JSONException e)
					{
						hideLoading();
						e.printStackTrace();
					}
				}
			});
			httpRequest.execute();
		}
	}

	private void result_AuthCode(String response)
	{
		try
		{
			// Loading is hidden before parsing, so it disappears even when the reply fails to
			// parse or carries an error code.
			hideLoading();
			JSONObject jsonObject = new JSONObject(response);
			String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
			String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
			// A header failure and an unknown body result are both reported by toasting the
			// server's resultMessage. Only A2 and A12 change screens.
			if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS))
			{
				Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				String bodyString = jsonObject.getJSONArray("body").getJSONObject(0).toString();
				JSONObject bodyObject = new JSONObject(bodyString);
				String resultCodeString = bodyObject.getString("result");
				if (resultCodeString.equals(ParameterConstants.RESULTCODE_SUCCESS_A2))
				{
					// custId arrives pipe-separated as id|alias|name|grade, for example
					// "C01|ALIAS|NAME|G1". Index 0 replaces CUST_ID, and the other three are saved
					// under their own keys when all four parts are there. Empty parts keep their
					// places, so "C01|ALIAS|NAME|" saves an empty grade.
					String[] custIdArray = bodyObject.getString("custId").split("\\|", -1);
					if (custIdArray.length > 0)
					{
						ParameterConstants.CUST_ID = custIdArray[0];
						PrefsharedManager.setString(this, "custId", ParameterConstants.CUST_ID);
					}
					if (custIdArray.length > 3)
					{
						PrefsharedManager.setString(this, "alias", custIdArray[1]);
						PrefsharedManager.setString(this, "name", custIdArray[2]);
						PrefsharedManager.setString(this, "grade", custIdArray[3]);
					}
					// A pass_status of "1" is saved alongside the customer fields before leaving
					// for MainActivity.
					PrefsharedManager.setString(this, "pass_status", "1");
					Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
					View view = getCurrentFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					// The certification field is cleared and this activity finished, so going back
					// from MainActivity does not return to a filled-in form.
					inputReset();
					finish();
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}
				else if (resultCodeString.equals(ParameterConstants.RESULTCODE_SUCCESS_A12))
				{
					Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(this, RequestDialog.class);
					// A12 opens RequestDialog with the same request code as the re-request link,
					// so onActivityResult handles both launches alike.
					startActivityForResult(intent, REQUEST_CODE_DIALOG);
				}
				else
				{
					Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Needs only the service code. It provisions with it and then opens RequestDialog for a new
	 * code.
	 */
	private void showRequestDialog()
	{
		String serviceCode = serviceCodeEditText.getText().toString();
		if (TextUtils.isEmpty(serviceCode))
		{
			Toast.makeText(InitActivity.this, getString(R.string.init_toast_service_code), Toast.LENGTH_SHORT).show();
		}
		else
		{
			ParameterConstants.CUST_ID = serviceCode;
			request_Provisioning(new CompleteListener()
			{
				@Override
				public void onComplete()
				{
					final Intent intent = new Intent(InitActivity.this, RequestDialog.class);
					startActivityForResult(intent, REQUEST_CODE_DIALOG);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_READ_PHONE_STATE:
			{
				int length = permissions.length;
				// Walks the permissions in the same order as grantResults. Only a denied
				// READ_PHONE_STATE shows the dialog.
				for (int i = 0; i < length; i++)
				{
					DebugLog.e("permissions[ " + i + " ] : " + permissions[i]);
					switch (permissions[i])
					{
						case Manifest.permission.READ_PHONE_STATE:
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
							{
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
								alertDialogBuilder.setMessage(getString(R.string.alert_read_phone_state))
										.setCancelable(false)
										.setPositiveButton(getString(R.string.confirm_text),
												new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int id)
													{
														moveTaskToBack(true);
														finish();
														android.os.Process.killProcess(android.os.Process.myPid());
													}
												});
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();
							}
							break;
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLog.e("onActivityResult " + requestCode + " resultCode " + resultCode);

		// RESULT_OK and RESULT_CANCELED both clear the certification field and focus it for a new
		// code. Other result codes change nothing.
		if (requestCode == REQUEST_CODE_DIALOG)
		{
			if (resultCode == RESULT_OK)
			{
				inputReset();
				certificationCodeEditText.requestFocus();
			}
			if (resultCode == RESULT_CANCELED)
			{
				inputReset();
				certificationCodeEditText.requestFocus();
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		DebugLog.e("onStop()");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		DebugLog.e("onRestart()");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		DebugLog.e("onDestroy()");
	}


	/**
	 * Empties only the certification field. The service code is kept for the next attempt.
	 */
	public void inputReset()
	{
		certificationCodeEditText.setText(null);
	}

	public InputFilter filterAlphaNumber = new InputFilter()
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// The source is the inserted text only. If any of its characters fails the pattern,
			// returning "" drops the whole insertion: pasting "AB-1" inserts nothing. Returning
			// null keeps it as typed.
			Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
			// A deletion passes an empty source, which fails the "+" pattern. The filter then
			// returns "", which equals the empty source, so deleting still works.
			if (!ps.matcher(source).matches())
			{
				return "";
			}
			return null;
		}
	};

}
