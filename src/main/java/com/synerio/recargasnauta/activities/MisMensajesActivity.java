/*
 * Runs the SMS screen. It loads the user's SMS history and account state from the server and shows
 * them either as one row per message or grouped into one row per phone number. From there the user
 * can compose text, voice or image messages, delete them, and earn more SMS balance through a
 * recharge, a Facebook or WhatsApp share, or a video ad. Data flows from loadData, which fills
 * mStatus, mMensajes, mChatIds and mChats, into filterData, which updates the header and refreshes
 * the main adapter. The compose, balance and conversation panels are overlays that are brought to
 * the front and slid in; the back routines hide whichever panel is visible, and the send and
 * reward flows then reload. Server calls other than file downloads are Volley POSTs whose
 * listeners call receivedOk, most of them after a prepareToSend with a waiting text.
 */
package com.synerio.recargasnauta.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baoyz.actionsheet.ActionSheet;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.RecargaNautaApp;
import com.synerio.recargasnauta.audio.PlaybackListener;
import com.synerio.recargasnauta.audio.PlaybackThread;
import com.synerio.recargasnauta.model.Mensaje;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.DigestUtils;
import com.synerio.recargasnauta.utils.GsonServerDateAdapter;
import com.synerio.recargasnauta.utils.ViewUtils;
import com.ezphotopicker.storage.PhotoGenerator;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MisMensajesActivity extends TabbarActivity {

	/**
	 * Request codes passed to startActivityForResult and matched by the switch in
	 * onActivityResult, so each value must stay distinct from the others.
	 */
	private static final int CONTACT_PICKER_RESULT = 2001;
	private static final int VERIFY_RESULT = 2002;
	public static final int VOICE_RESULT = 2003;
	public static final int IMAGE_RESULT = 2004;

	private ImageButton mButtonBack;
	private ImageButton mButtonNewSms;

	/**
	 * Every top-level non-array field of the last readable loadData reply, stored as a string. It
	 * holds keys such as state, saldo and the reward counts re, fb, fb_max, wu, wu_max, ad and
	 * ad_max. It is cleared and refilled on each reply that parses as JSON.
	 */
	private Map<String, String> mStatus = new HashMap<String, String>();
	/**
	 * Flat message list in server order. Each load that carries a list replaces it with a new
	 * list, a load without one sets it to an empty list, and filterData clears it when state is
	 * "0".
	 */
	private List<Mensaje> mMensajes = new ArrayList<Mensaje>();
	private ListView mTableView;
	private View mTableViewEmpty;
	private TextView mTableViewEmptyMessage;

	private ScrollView mConsigueSaldoView;
	private TextView mConsigueSaldoTexto;
	private Button mConsigueSaldoButtonRecargar;
	private Button mConsigueSaldoButtonFacebook;
	private Button mConsigueSaldoButtonWhatsapp;
	private Button mConsigueSaldoButtonVideo;

  private ScrollView mNuevoSmsView;
  private EditText mNuevoSmsTextFieldNombre;
  private EditText mNuevoSmsTextFieldCelular;
  private EditText mNuevoSmsTextFieldTexto;
  private TextView mNuevoSmsFooter;
  private Button mNuevoSmsButtonContacto;
  private Button mNuevoSmsButtonEnviar;

	private TextView mNuevoSmsCharsLabelChat;
	private EditText mNuevoSmsTextFieldTextoChat;
	private Button mNuevoSmsSendButtonChat;

  private TextView mSaldoLabel;
	private Button mSaldoButton;
	private View mTableHeader;

	private ListView mTableViewChat;
	private View mTableViewChatContainer;
	private BaseAdapter mTableAdapterChat;
	/**
	 * Messages of the open conversation. It is assigned the list object stored in mChats, not a
	 * copy, so removing an element here also removes it from that group.
	 */
	private List<Mensaje> mMensajesChat = new ArrayList<Mensaje>();
	/**
	 * Conversation keys, one phone number each, in first-seen order. Row i of the grouped list is
	 * mChats.get(mChatIds.get(i)), so the two must be rebuilt together.
	 */
	private List<String> mChatIds = new ArrayList<String>();
	/**
	 * Maps each conversation key to its messages in server order. The grouped row previews element
	 * 0 of each list.
	 */
	private Map<String, List<Mensaje>> mChats = new HashMap<String, List<Mensaje>>();
	private View mTableHeaderChat;

  private BaseAdapter mTableAdapter;
	private CallbackManager mCallbackManager;
	private ShareDialog mShareDialog;
	private AdColonyInterstitial mInterstitial;
	/**
	 * True once the current interstitial was clicked. It is mirrored in the ClientUtils store
	 * under sms.mIntertitialVisited and is sent with the video reward as 1 or 0.
	 */
	private Boolean mIntertitialVisited = false;
	/**
	 * True once the current interstitial was opened. It is mirrored in the store under
	 * sms.mProcessIntertitial, and onResume turns it into the reward request.
	 */
	private Boolean mProcessIntertitial = false;
	private AdColonyInterstitialListener mListener;

	private SegmentedGroup mTipoChat;
	/**
	 * 0 shows one row per message from mMensajes; 1 shows one row per conversation. The main
	 * adapter, the list click handler and every send path branch on this value.
	 */
	private Integer mTipoSelected = 0;

	/**
	 * The single active voice player. Navigation, mode switches and typing stop it, and playAudio
	 * replaces it.
	 */
	private PlaybackThread mPlaybackThread;

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mis_mensajes);

		setupActivity();
		
		// Ads and the Facebook callback manager are created before the view wiring.
		// onActivityResult calls mCallbackManager without a null check, so setupFacebook has to
		// run here in onCreate.
		setupAds();
		setupFacebook();
		
		mButtonBack = (ImageButton) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mismensajes_back();
			}
		});
		mButtonNewSms = (ImageButton) findViewById(R.id.button_new_sms);
		mButtonNewSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mismensajes_newSms();
			}
		});
		mConsigueSaldoView = (ScrollView) findViewById(R.id.consigue_saldo);
		mConsigueSaldoTexto = (TextView) findViewById(R.id.texto_consigue_saldo);
		mConsigueSaldoButtonFacebook = (Button) findViewById(R.id.consigue_saldo_button_facebook);
		mConsigueSaldoButtonFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each balance button logs a SaldoSMS analytics event naming its channel before it
				// starts that channel's flow. The double-brace map is an anonymous HashMap
				// subclass filled in its initializer.
				HashMap<String,Object> params = new HashMap<String, Object>(){
					{
						put("Action", "Facebook");
					}
				};
				analytics_event("SaldoSMS", params);
				mismensajes_share_fb();
			}
		});
		mConsigueSaldoButtonWhatsapp = (Button) findViewById(R.id.consigue_saldo_button_whatsapp);
		mConsigueSaldoButtonWhatsapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HashMap<String,Object> params = new HashMap<String, Object>(){
					{
						put("Action", "WhatsApp");
					}
				};
				analytics_event("SaldoSMS", params);
				mismensajes_share_wa();
			}
		});
		mConsigueSaldoButtonVideo = (Button) findViewById(R.id.consigue_saldo_button_video);
		mConsigueSaldoButtonVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HashMap<String,Object> params = new HashMap<String, Object>(){
					{
						put("Action", "Ad");
					}
				};
				analytics_event("SaldoSMS", params);
				mismensajes_share_vi();
			}
		});
		mConsigueSaldoButtonRecargar = (Button) findViewById(R.id.consigue_saldo_button_recargar);
		mConsigueSaldoButtonRecargar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HashMap<String,Object> params = new HashMap<String, Object>(){
					{
						put("Action", "Recarga");
					}
				};
				analytics_event("SaldoSMS", params);
				mismensajes_share_recargar();
			}
		});
	  mNuevoSmsView = (ScrollView) findViewById(R.id.nuevo_sms_view);
	  mNuevoSmsFooter = (TextView) findViewById(R.id.nuevo_sms_footer);
	  mNuevoSmsTextFieldNombre = (EditText) findViewById(R.id.nuevo_sms_nombre);
	  mNuevoSmsTextFieldCelular = (EditText) findViewById(R.id.nuevo_sms_celular);
	  mNuevoSmsTextFieldTexto = (EditText) findViewById(R.id.nuevo_sms_texto);
    mNuevoSmsTextFieldTexto.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Mirrors the current body length. The LengthFilter below caps the length at 160, so the
        // counter reads from 0/160 up to 160/160.
        mNuevoSmsFooter.setText(mNuevoSmsTextFieldTexto.length() + "/160 caracteres");
      }
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
      @Override
      public void afterTextChanged(Editable editable) { }
    });
		// Pressing Enter in the SMS body never adds a line break. The filter hides the keyboard,
		// drops focus and strips every newline from the inserted text. Returning null tells the
		// framework to accept the input unchanged.
		InputFilter newlineFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                 int dstart, int dend) {
				if (source != null) {
					String s = source.toString();
					if (s.contains("\n")) {
						hideKeyboard();
						mNuevoSmsTextFieldTexto.clearFocus();
						return s.replaceAll("\n", "");
					}
				}
				return null;
			}
		};
		// Filters run in array order, so newlines are removed first and LengthFilter then counts
		// only the remaining characters against the 160 limit.
		mNuevoSmsTextFieldTexto.setFilters(new InputFilter[] {
				newlineFilter, new InputFilter.LengthFilter(160)
		});
	  mNuevoSmsButtonEnviar = (Button) findViewById(R.id.nuevo_sms_enviar);
	  mNuevoSmsButtonEnviar.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
			  mismensajes_send();
		  }
	  });
	  mNuevoSmsButtonContacto = (Button) findViewById(R.id.nuevo_sms_contacto);
	  mNuevoSmsButtonContacto.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
				HashMap<String,Object> params = new HashMap<String, Object>(){
					{
						put("Referer", "SMSCompose");
					}
				};
				analytics_event("Contact", params);
		  	mismensajes_contact();
		  }
  	});
		// The compose form's voice and image buttons and the conversation's mic and image buttons
		// all go through the same validation in mismensajes_voice_or_image, which picks the
		// recipient from whichever context is active.
		Button voiceButton = (Button) findViewById(R.id.nuevo_sms_voz);
		voiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mismensajes_voice_or_image(true);
			}
		});
		Button imageButton = (Button) findViewById(R.id.nuevo_sms_imagen);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mismensajes_voice_or_image(false);
			}
		});
		// Pull-to-refresh reloads without the blocking progress text. Both loadData listeners stop
		// the spinner whether the reply succeeds or fails.
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull2refresh);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(false);
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		findViewById(R.id.button_mic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mismensajes_voice_or_image(true);
			}
		});
		findViewById(R.id.button_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mismensajes_voice_or_image(false);
			}
		});
		mNuevoSmsCharsLabelChat = (TextView) findViewById(R.id.chars_label);
		mNuevoSmsTextFieldTextoChat = (EditText) findViewById(R.id.nuevo_sms_texto2);
		mNuevoSmsTextFieldTextoChat.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mNuevoSmsCharsLabelChat.setText("" + mNuevoSmsTextFieldTextoChat.length() + "/160 caracteres");
				// Send in the conversation is enabled only when the text box holds at least one
				// character. An empty box never reaches the text-empty check in mismensajes_send.
				mNuevoSmsSendButtonChat.setEnabled(mNuevoSmsTextFieldTextoChat.length() > 0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// While the conversation text box has focus, the mic and image buttons are hidden and the
		// input row's left margin shrinks from 100dp to 5dp to take their space. When focus is
		// lost the margin and buttons return and the keyboard is hidden. The casts assume the
		// counter label sits in a LinearLayout whose parent is a FrameLayout.
		mNuevoSmsTextFieldTextoChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout layout = (LinearLayout)mNuevoSmsCharsLabelChat.getParent();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)layout.getLayoutParams();
					lp.setMargins(dp2px(5), 0, dp2px(80), 0);
					layout.setLayoutParams(lp);
					layout.requestLayout();
					findViewById(R.id.button_mic).setVisibility(View.GONE);
					findViewById(R.id.button_image).setVisibility(View.GONE);
					// Starting to type stops any voice message that is playing.
					if (mPlaybackThread != null) {
						mPlaybackThread.stopPlayback();
					}
				} else {
					LinearLayout layout = (LinearLayout)mNuevoSmsCharsLabelChat.getParent();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)layout.getLayoutParams();
					lp.setMargins(dp2px(100), 0, dp2px(80), 0);
					layout.setLayoutParams(lp);
					layout.requestLayout();
					findViewById(R.id.button_mic).setVisibility(View.VISIBLE);
					findViewById(R.id.button_image).setVisibility(View.VISIBLE);
					hideKeyboard();
				}
			}
		});
		// Same newline rule as the compose body, applied to the conversation box. Enter clears its
		// focus, which runs the focus listener above and restores the mic and image buttons.
		InputFilter newlineFilter2 = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
																 int dstart, int dend) {
				if (source != null) {
					String s = source.toString();
					if (s.contains("\n")) {
						hideKeyboard();
						mNuevoSmsTextFieldTextoChat.clearFocus();
						return s.replaceAll("\n", "");
					}
				}
				return null;
			}
		};
		mNuevoSmsTextFieldTextoChat.setFilters(new InputFilter[] {
				newlineFilter2, new InputFilter.LengthFilter(160)
		});
		mNuevoSmsSendButtonChat = (Button) findViewById(R.id.nuevo_sms_enviar2);
		mNuevoSmsSendButtonChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mismensajes_send();
			}
		});
		// The conversation list carries a header view at list position 0 showing the chosen
		// contact's name, initials, number and flag. Click positions are therefore one higher than
		// indices into mMensajesChat.
		mTableHeaderChat = inflater.inflate(R.layout.cell_chat_header, null);
		mTableViewChatContainer = findViewById(R.id.pull2refresh2);
		mTableViewChat = (ListView) findViewById(R.id.table_view_chat);
		mTableViewChat.addHeaderView(mTableHeaderChat);
    // Binds each message of the open conversation into a list_item_chat_message row. The row is
    // styled as an outgoing or incoming bubble and shows a text, voice or image section by message
    // type.
    mTableAdapterChat = new BaseAdapter() {
			@Override
			public int getCount() {
				return mMensajesChat.size();
			}
			@Override
			public Object getItem(int i) {
				return mMensajesChat.get(i);
			}
			@Override
			public long getItemId(int i) {
				return i;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final Mensaje chatMessage = (Mensaje) getItem(position);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View convertView2 = convertView;
				final ViewHolder holder;
				// This adapter inflates a single row layout, so any recycled view already carries
				// a ViewHolder tag.
				if (convertView2 == null) {
					convertView2 = inflater.inflate(R.layout.list_item_chat_message, null);
					holder = createViewHolder(convertView2);
					convertView2.setTag(holder);
				} else {
					holder = (ViewHolder) convertView2.getTag();
				}
				// Records which message the row now shows. A download that finishes later compares
				// this id with its own, because the row may have been recycled for another message
				// in the meantime.
				holder.mensaje = chatMessage;
				setAlignment(holder, chatMessage.getSender() == Mensaje.MessageSender.MessageSenderMyself);
				holder.txtMessage.setText(chatMessage.getText());
				// Times and days are formatted in the device's default time zone: HH:mm for the
				// bubble and d/M/yy for the day line.
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getDefault());
				holder.dateInfo.setText(format.format(chatMessage.getCreation_date()));
				SimpleDateFormat dformat = new SimpleDateFormat("d/M/yy");
				dformat.setTimeZone(TimeZone.getDefault());
				holder.dayInfo.setText(dformat.format(chatMessage.getCreation_date()));
				holder.dayInfo.setVisibility(View.VISIBLE);
				// The day line appears only on the first message of each day. If the previous row
				// formats to the same d/M/yy string, this row hides its day line; row 0 always
				// shows it. Because the visibility is reset to VISIBLE first, a recycled row never
				// keeps a stale hidden state.
				if (position > 0) {
					String dayInfo = dformat.format(((Mensaje) getItem(position-1)).getCreation_date());
					Log.d(Constants.LOG_TAG, position + " comparing " + dayInfo + " with " + holder.dayInfo.getText());
					if (dayInfo.equals(holder.dayInfo.getText())) {
						Log.d(Constants.LOG_TAG, "Hidding day " + holder.dayInfo + " for " + position);
						holder.dayInfo.setVisibility(View.GONE);
					}
				}
				// The voice row's icons are reordered on every bind because rows are recycled
				// between senders. Own messages put the play button first and the mic icon last;
				// incoming ones do the reverse. Each icon is removed from its own parent and added
				// to the seek bar's parent, so all three views must share that parent.
				if (chatMessage.getSender() == Mensaje.MessageSender.MessageSenderMyself) {
					holder.name.setText(chatMessage.getName());
					((ViewGroup) holder.chatFileReady.getParent()).removeView(holder.chatFileReady);
					((ViewGroup) holder.chatProgress.getParent()).addView(holder.chatFileReady, ((ViewGroup) holder.chatProgress.getParent()).getChildCount());
					((ViewGroup) holder.chatPlayOrDownload.getParent()).removeView(holder.chatPlayOrDownload);
					((ViewGroup) holder.chatProgress.getParent()).addView(holder.chatPlayOrDownload, 0);
				} else {
					holder.name.setText(!TextUtils.isEmpty(chatMessage.getName_from()) ? chatMessage.getName_from() : "Desconocido");
					((ViewGroup) holder.chatFileReady.getParent()).removeView(holder.chatFileReady);
					((ViewGroup) holder.chatProgress.getParent()).addView(holder.chatFileReady, 0);
					((ViewGroup) holder.chatPlayOrDownload.getParent()).removeView(holder.chatPlayOrDownload);
					((ViewGroup) holder.chatProgress.getParent()).addView(holder.chatPlayOrDownload, ((ViewGroup) holder.chatProgress.getParent()).getChildCount());
				}
				holder.name.setVisibility(View.GONE);
				if (chatMessage.getStatus() == Mensaje.MessageStatus.MessageStatusFailed) {
					holder.statusImage.setVisibility(View.GONE);
					holder.statusFailed.setVisibility(View.VISIBLE);
				} else {
					holder.statusImage.setVisibility(View.VISIBLE);
					holder.statusFailed.setVisibility(View.GONE);
				}
				holder.name.setVisibility(View.GONE);
				// At most one of the text, voice and image sections is visible, chosen by the
				// message type. An unknown type hides all three and logs a warning below.
				holder.txtMessage.setVisibility(chatMessage.getType() == Mensaje.TYPE_TEXT ? View.VISIBLE : View.GONE);
				holder.chatItemAudio.setVisibility(chatMessage.getType() == Mensaje.TYPE_AUDIO ? View.VISIBLE : View.GONE);
				holder.chatItemImage.setVisibility(chatMessage.getType() == Mensaje.TYPE_IMAGE ? View.VISIBLE : View.GONE);

				if (chatMessage.getType() == Mensaje.TYPE_AUDIO) {
					File file, full;
					file = full = ClientUtils.getAudioFullFileName(chatMessage);
					Log.d(Constants.LOG_TAG, "Filename: " + file.getName() + " full path: " + full.getAbsolutePath() + " exists: " + full.exists() + " with length " + file.length());
					// A voice file counts as downloaded only if it exists and is non-empty, so a
					// zero-byte leftover still shows the blue download state. Green icons and
					// progress_bar2 mark a playable file and the button then plays it; otherwise
					// the blue set is used and the same button starts the download.
					if (full.exists() && full.length() > 0) {
						holder.chatPlayOrDownload.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_verde_36dp));
						holder.chatFileReady.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_verde_48dp));
						holder.chatProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar2));
						holder.chatProgress.setThumb(getResources().getDrawable(R.drawable.progress_bar2_thumb));
						final ViewHolder theHolder = holder;
						holder.chatPlayOrDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								playAudio(chatMessage, theHolder);
							}
						});
					} else {
						holder.chatPlayOrDownload.setImageDrawable(getResources().getDrawable(R.drawable.ic_cloud_download_azul_36dp));
						holder.chatFileReady.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_azul_48dp));
						holder.chatProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
						holder.chatProgress.setThumb(getResources().getDrawable(R.drawable.progress_bar_thumb));
						final ViewHolder theHolder = holder;
						holder.chatPlayOrDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								downloadFile(chatMessage, theHolder);
							}
						});
					}
				} else if (chatMessage.getType() == Mensaje.TYPE_IMAGE) {
					File file, full;
					file = full = ClientUtils.getImageFullFileName(chatMessage);
					Log.d(Constants.LOG_TAG, "Filename: " + file.getName() + " full path: " + full.getAbsolutePath() + " exists: " + full.exists() + " with length " + file.length());
					// The stored image is decoded on the UI thread each time the row binds. A
					// landscape bitmap (width greater than height) gets a 150x100dp frame and any
					// other gets 100x150dp. Tapping it opens ImageActivity with the absolute path
					// in the file extra.
					if (full.exists() && full.length() > 0) {
						try {
							holder.chatImageDownload.setVisibility(View.GONE);
							PhotoGenerator generator = new PhotoGenerator(MisMensajesActivity.this);
							Bitmap bmp = generator.generatePhotoWithValue(full.getAbsolutePath(), 0);
							if (bmp.getWidth() > bmp.getHeight()) {
								holder.chatImage.getLayoutParams().width = dp2px(150);
								holder.chatImage.getLayoutParams().height = dp2px(100);
							} else {
								holder.chatImage.getLayoutParams().width = dp2px(100);
								holder.chatImage.getLayoutParams().height = dp2px(150);
							}
							holder.chatImage.requestLayout();
							holder.chatImage.setImageBitmap(bmp);
							final File file2 = file;
							holder.chatImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.d(Constants.LOG_TAG, "Start activity");
									Intent intent = new Intent(MisMensajesActivity.this, ImageActivity.class);
									intent.putExtra("file", file2.getAbsolutePath());
									startActivity(intent);
								}
							});
						} catch (Exception e) {
							// Any failure while decoding or sizing, including a null bitmap
							// reaching getWidth, falls back to the blue placeholder in a portrait
							// frame with no tap action.
							Log.e(Constants.LOG_TAG, e.getMessage(), e);
							holder.chatImage.getLayoutParams().width = dp2px(100);
							holder.chatImage.getLayoutParams().height = dp2px(150);
							holder.chatImage.requestLayout();
							holder.chatImage.setImageDrawable(getResources().getDrawable(R.drawable.imagenv_placeholder_azul));
							holder.chatImage.setOnClickListener(null);
						}
					} else {
						// Without a stored image, both the download button and the placeholder
						// itself start the same download for this message.
						holder.chatImageDownload.setVisibility(View.VISIBLE);
						final ViewHolder theHolder = holder;
						holder.chatImageDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								downloadFile(chatMessage, theHolder);
							}
						});
						holder.chatImage.getLayoutParams().width = dp2px(100);
						holder.chatImage.getLayoutParams().height = dp2px(150);
						holder.chatImage.requestLayout();
						holder.chatImage.setImageDrawable(getResources().getDrawable(R.drawable.imagenv_placeholder_azul));
						holder.chatImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								downloadFile(chatMessage, theHolder);
							}
						});
					}
				} else {
					Log.w(Constants.LOG_TAG, "Unknown message type1: " + chatMessage.getType());
				}
				return convertView2;
			}
			// Outgoing bubbles align right on bubbleoutgoing and incoming ones align left on
			// bubbleincoming, while the date container stays right-aligned in both cases. Every
			// rule is written in both branches because recycled rows keep the previous message's
			// layout params.
			private void setAlignment(ViewHolder holder, boolean isMe) {
				if (isMe) {
					holder.content.setBackgroundResource(R.drawable.bubbleoutgoing);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.contentWithBG.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.contentWithBG.setLayoutParams(layoutParams);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.contentWithStatus.getLayoutParams();
					// addRule with a value of 0 removes the opposite parent alignment, so a row
					// recycled from an incoming message does not end up with both left and right
					// rules.
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.contentWithStatus.setLayoutParams(lp);
					layoutParams = (LinearLayout.LayoutParams)holder.txtMessage.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.txtMessage.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams)holder.dateInfo.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.dateInfo.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams)holder.name.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.name.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams)holder.dateContainer.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.dateContainer.setLayoutParams(layoutParams);
				} else {
					holder.content.setBackgroundResource(R.drawable.bubbleincoming);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.contentWithBG.getLayoutParams();
					layoutParams.gravity = Gravity.LEFT;
					holder.contentWithBG.setLayoutParams(layoutParams);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.contentWithStatus.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.contentWithStatus.setLayoutParams(lp);
					layoutParams = (LinearLayout.LayoutParams)holder.txtMessage.getLayoutParams();
					layoutParams.gravity = Gravity.LEFT;
					holder.txtMessage.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams)holder.dateInfo.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.dateInfo.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams)holder.name.getLayoutParams();
					layoutParams.gravity = Gravity.LEFT;
					holder.name.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams)holder.dateContainer.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.dateContainer.setLayoutParams(layoutParams);
				}
			}
		};
		mTableViewChat.setAdapter(mTableAdapterChat);
		// Any tap in the conversation stops playback. If the text box has focus, the tap only
		// dismisses the keyboard. The header row at position 0 does nothing, and any other row
		// offers deletion through an action sheet.
		mTableViewChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView1, View view, int position, long id) {
				if (mPlaybackThread != null) {
					mPlaybackThread.stopPlayback();
				}
				if (mNuevoSmsTextFieldTextoChat.hasFocus()) {
					hideKeyboard();
					return;
				}
				Log.d(Constants.LOG_TAG, "Selected chat message " + (position - 1));
				// Position 0 is the contact header; message rows start at 1, so the message index
				// is position - 1.
				if (position == 0) {
					return;
				} else {
					final Mensaje chatMessage = mMensajesChat.get(position - 1);
					ActionSheet.createBuilder(MisMensajesActivity.this, getSupportFragmentManager())
							.setCancelButtonTitle("Cancelar")
							.setOtherButtonTitles("Borrar")
							.setCancelableOnTouchOutside(true)
							.setListener(new ActionSheet.ActionSheetListener() {
								@Override
								public void onOtherButtonClick(ActionSheet actionSheet, int index) {
									Log.d(Constants.LOG_TAG, "Clicked: " + index);
									if (index == 0) { // Delete
										mismensajes_delete(chatMessage);
									}
								}
								@Override
								public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
								}
							})
							.show();
				}
			}
		});
		// Header row of the main list with the balance label and action button. It stays invisible
		// until filterData has a state, and tapping anywhere on it acts like the button while the
		// button is enabled.
		mTableHeader = inflater.inflate(R.layout.chattable_header, null);
		mTableHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSaldoButton.isEnabled()) {
					mismensajes_massaldo();
				}
			}
		});
		mTableHeader.setVisibility(View.INVISIBLE);
		mSaldoLabel = (TextView) mTableHeader.findViewById(R.id.saldo_label);
		mSaldoButton = (Button) mTableHeader.findViewById(R.id.saldo_button);
		mSaldoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mismensajes_massaldo();
			}
		});
		mTableView = (ListView) findViewById(R.id.table_view);
		mTableView.addHeaderView(mTableHeader);
		// Main list clicks first stop playback. In message mode they open a per-message action
		// sheet; in conversation mode they open the tapped conversation over the list.
		mTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView1, View view, int position, long id) {
				if (mPlaybackThread != null) {
					mPlaybackThread.stopPlayback();
				}
				Log.d(Constants.LOG_TAG, "Selected chat message " + (position - 1));
				if (position == 0) {
					return;
				} else {
					// In message mode, row position maps to mMensajes[position - 1] because of the
					// header. Borrar is index 0 and deletes the message; index 1 opens the compose
					// form prefilled by mismensajes_resend for either sender.
					if (mTipoSelected == 0) {
						final Mensaje chatMessage = mMensajes.get(position - 1);
						// Incoming messages with no sender number get no action sheet at all,
						// since there is no number to reply to.
						if (chatMessage.getSender() == Mensaje.MessageSender.MessageSenderSomeone) {
							if (!TextUtils.isEmpty(chatMessage.getMobile_from())) {
								ActionSheet.createBuilder(MisMensajesActivity.this, getSupportFragmentManager())
										.setCancelButtonTitle("Cancelar")
										.setOtherButtonTitles("Borrar", "Responder este SMS")
										.setCancelableOnTouchOutside(true)
										.setListener(new ActionSheet.ActionSheetListener() {
											@Override
											public void onOtherButtonClick(ActionSheet actionSheet, int index) {
												Log.d(Constants.LOG_TAG, "Clicked: " + index);
												if (index == 0) { // Delete
													mismensajes_delete(chatMessage);
												} else if (index == 1) {
													mismensajes_resend(chatMessage);
												}
											}

											@Override
											public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
											}
										})
										.show();
							}

						} else {
							ActionSheet.createBuilder(MisMensajesActivity.this, getSupportFragmentManager())
									.setCancelButtonTitle("Cancelar")
									.setOtherButtonTitles("Borrar", "Enviar otro SMS a este número")
									.setCancelableOnTouchOutside(true)
									.setListener(new ActionSheet.ActionSheetListener() {
										@Override
										public void onOtherButtonClick(ActionSheet actionSheet, int index) {
											Log.d(Constants.LOG_TAG, "Clicked: " + index);
											if (index == 0) { // Delete
												mismensajes_delete(chatMessage);
											} else if (index == 1) {
												mismensajes_resend(chatMessage);
											}
										}

										@Override
										public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
										}
									})
									.show();
						}
					} else {
						// The conversation header is copied from the tapped row's ViewHolderChat.
						// It therefore relies on that row having been bound by the grouped branch
						// of mTableAdapter, which sets the holder's name, initials and number.
						ViewHolderChat holder = (ViewHolderChat) view.getTag();
						TextView chatName = (TextView) mTableHeaderChat.findViewById(R.id.name);
						chatName.setText(holder.name.getText());
						TextView chatInitials = (TextView) mTableHeaderChat.findViewById(R.id.initials);
						chatInitials.setText(holder.initials.getText());
						TextView chatNumber = (TextView) mTableHeaderChat.findViewById(R.id.number);
						chatNumber.setText(holder.number.getText());

						// The text box, counter, error and send button are reset for every
						// conversation opened, so no draft carries over from another contact.
						mNuevoSmsCharsLabelChat.setText("0/160 caracteres");
						mNuevoSmsTextFieldTextoChat.setText("");
						mNuevoSmsTextFieldTextoChat.setError(null);
						mNuevoSmsSendButtonChat.setEnabled(false);

						// The number is parsed with an empty default region, so only numbers
						// written with a leading + and country code parse. If parsing fails, the
						// header keeps the raw number and whatever flag it showed before.
						PhoneNumberUtil util = PhoneNumberUtil.getInstance();
						Phonenumber.PhoneNumber phoneUtil = null;
						try {
							phoneUtil = util.parse(holder.number.getText().toString(), "");
						} catch (Exception e) {
							// pass
						}
						if (phoneUtil != null) {
							String mNuevoSmsTextFieldCelularText = util.format(phoneUtil, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
							String countryCode = util.getRegionCodeForNumber(phoneUtil);
							TextView chatNumber2 = (TextView) mTableHeaderChat.findViewById(R.id.number);
							chatNumber2.setText(mNuevoSmsTextFieldCelularText);
							// The flag drawable name is flag_ plus the lower-case region code, so
							// region CU gives flag_cu and a null region gives flag_unknown. A
							// lookup that returns 0 or less also falls back to flag_unknown.
							String flagCode = "flag_" + (countryCode == null ? "unknown" : countryCode.toLowerCase());
							int resId = getResourceId(flagCode);
							Log.d(Constants.LOG_TAG, "Flag: " + flagCode + " with ID " + resId);
							if (resId > 0) {
								ImageView flag = (ImageView) mTableHeaderChat.findViewById(R.id.flag);
								flag.setImageDrawable(getResources().getDrawable(resId));
							} else {
								ImageView flag = (ImageView) mTableHeaderChat.findViewById(R.id.flag);
								flag.setImageDrawable(getResources().getDrawable(R.drawable.flag_unknown));
							}
						}

						// mChatIds uses the same indices as the grouped rows, so position - 1
						// selects the tapped conversation. mMensajesChat then points at that
						// group's own list.
						mMensajesChat = mChats.get(mChatIds.get(position - 1));
						Log.d(Constants.LOG_TAG, "Mensajes chat: " + mMensajesChat);
						mTableAdapterChat.notifyDataSetChanged();
						// A conversation without a number cannot be answered: the text box is
						// disabled and the mic button follows the same state.
						mNuevoSmsTextFieldTextoChat.setEnabled(!TextUtils.isEmpty(chatNumber.getText()));
						findViewById(R.id.button_mic).setEnabled(mNuevoSmsTextFieldTextoChat.isEnabled());

						// The conversation panel becomes visible when the slide-in starts. Until
						// it is closed, the back button is shown and the new-SMS button hidden.
						ViewUtils.fadeIn(mButtonBack, 250);
						mTableViewChatContainer.bringToFront();
						mButtonNewSms.setVisibility(View.INVISIBLE);
						Animation animation = AnimationUtils.loadAnimation(MisMensajesActivity.this, R.anim.slide_in_left);
						animation.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
								mTableViewChatContainer.setVisibility(View.VISIBLE);
							}

							public void onAnimationEnd(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}
						});
						mTableViewChatContainer.startAnimation(animation);
					}
				}
			}
		});
		// Serves both list modes from one adapter. Mode 0 has one row per message in mMensajes,
		// and mode 1 has one row per entry of mChatIds, whose item is that conversation's message
		// list.
		mTableAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// The row count follows mTipoSelected, so switching modes only needs
				// notifyDataSetChanged, which filterData calls.
				return mTipoSelected == 0 ? mMensajes.size() : mChatIds.size();
			}
			@Override
			public Object getItem(int i) {
				if (mTipoSelected == 0) {
					return mMensajes.get(i);
				} else {
					return mChats.get(mChatIds.get(i));
				}
			}
			@Override
			public long getItemId(int i) {
				return i;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (mTipoSelected == 0) {
					final Mensaje chatMessage = (Mensaje) getItem(position);
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View convertView2 = convertView;
					final ViewHolder holder;
					// Rows switch between two layouts when the mode changes. A recycled view is
					// reused only if its tag has the expected holder type; otherwise a fresh row
					// is inflated.
					if (convertView2 == null || !(convertView2.getTag() instanceof ViewHolder)) {
						convertView2 = inflater.inflate(R.layout.list_item_chat_message, null);
						holder = createViewHolder(convertView2);
						convertView2.setTag(holder);
					} else {
						holder = (ViewHolder) convertView2.getTag();
					}
					holder.mensaje = chatMessage;
					setAlignment(holder, chatMessage.getSender() == Mensaje.MessageSender.MessageSenderMyself);
					holder.txtMessage.setText(chatMessage.getText());
					SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					format.setTimeZone(TimeZone.getDefault());
					holder.dateInfo.setText(format.format(chatMessage.getCreation_date()));
					SimpleDateFormat dformat = new SimpleDateFormat("d/M/yy");
					dformat.setTimeZone(TimeZone.getDefault());
					holder.dayInfo.setText(dformat.format(chatMessage.getCreation_date()));
					holder.dayInfo.setVisibility(View.VISIBLE);
					// Same first-of-the-day rule as in the conversation adapter, here comparing
					// neighbours in mMensajes.
					if (position > 0) {
						String dayInfo = dformat.format(((Mensaje) getItem(position-1)).getCreation_date());
						Log.d(Constants.LOG_TAG, position + " comparing " + dayInfo + " with " + holder.dayInfo.getText());
						if (dayInfo.equals(holder.dayInfo.getText())) {
							Log.d(Constants.LOG_TAG, "Hidding day " + holder.dayInfo + " for " + position);
							holder.dayInfo.setVisibility(View.GONE);
						}
					}
					if (chatMessage.getSender() == Mensaje.MessageSender.MessageSenderMyself) {
						holder.name.setText(chatMessage.getName());
						((ViewGroup) holder.chatFileReady.getParent()).removeView(holder.chatFileReady);
						((ViewGroup) holder.chatProgress.getParent()).addView(holder.chatFileReady, ((ViewGroup)holder.chatProgress.getParent()).getChildCount());
						((ViewGroup) holder.chatPlayOrDownload.getParent()).removeView(holder.chatPlayOrDownload);
						((ViewGroup) holder.chatProgress.getParent()).addView(holder.chatPlayOrDownload, 0);
					} else {
						holder.name.setText(!TextUtils.isEmpty(chatMessage.getName_from()) ? chatMessage.getName_from() : "Desconocido");
						((ViewGroup) holder.chatFileReady.getParent()).removeView(holder.chatFileReady);
						((ViewGroup) holder.chatProgress.getParent()).addView(holder.chatFileReady, 0);
						((ViewGroup) holder.chatPlayOrDownload.getParent()).removeView(holder.chatPlayOrDownload);
						((ViewGroup)holder.chatProgress.getParent()).addView(holder.chatPlayOrDownload, ((ViewGroup)holder.chatProgress.getParent()).getChildCount());
					}
					if (chatMessage.getStatus() == Mensaje.MessageStatus.MessageStatusFailed) {
						holder.statusImage.setVisibility(View.GONE);
						holder.statusFailed.setVisibility(View.VISIBLE);
					} else {
						holder.statusImage.setVisibility(View.VISIBLE);
						holder.statusFailed.setVisibility(View.GONE);
					}
					holder.txtMessage.setVisibility(chatMessage.getType() == Mensaje.TYPE_TEXT ? View.VISIBLE : View.GONE);
					holder.chatItemAudio.setVisibility(chatMessage.getType() == Mensaje.TYPE_AUDIO ? View.VISIBLE : View.GONE);
					holder.chatItemImage.setVisibility(chatMessage.getType() == Mensaje.TYPE_IMAGE ? View.VISIBLE : View.GONE);
					if (chatMessage.getType() == Mensaje.TYPE_AUDIO) {
						File file, full;
						file = full = ClientUtils.getAudioFullFileName(chatMessage);
						Log.d(Constants.LOG_TAG, "Filename: " + file.getName() + " full path: " + full.getAbsolutePath() + " exists: " + full.exists() + " with length " + file.length());
						if (full.exists() && full.length() > 0) {
							holder.chatPlayOrDownload.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_verde_36dp));
							holder.chatFileReady.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_verde_48dp));
							holder.chatProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar2));
							holder.chatProgress.setThumb(getResources().getDrawable(R.drawable.progress_bar2_thumb));
							final ViewHolder theHolder = holder;
							holder.chatPlayOrDownload.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									playAudio(chatMessage, theHolder);
								}
							});
						} else {
							holder.chatPlayOrDownload.setImageDrawable(getResources().getDrawable(R.drawable.ic_cloud_download_azul_36dp));
							holder.chatFileReady.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_azul_48dp));
							holder.chatProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
							holder.chatProgress.setThumb(getResources().getDrawable(R.drawable.progress_bar_thumb));
							final ViewHolder theHolder = holder;
							holder.chatPlayOrDownload.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									downloadFile(chatMessage, theHolder);
								}
							});
						}
					} else if (chatMessage.getType() == Mensaje.TYPE_IMAGE) {
						File file, full;
						file = full = ClientUtils.getImageFullFileName(chatMessage);
						Log.d(Constants.LOG_TAG, "Filename: " + file.getName() + " full path: " + full.getAbsolutePath() + " exists: " + full.exists() + " with length " + file.length());
						if (full.exists() && full.length() > 0) {
							try {
								holder.chatImageDownload.setVisibility(View.GONE);
								PhotoGenerator generator = new PhotoGenerator(MisMensajesActivity.this);
								Bitmap bmpOriginal = generator.generatePhotoWithValue(full.getAbsolutePath(), 0);
								if (bmpOriginal.getWidth() > bmpOriginal.getHeight()) {
									holder.chatImage.getLayoutParams().width = dp2px(150);
									holder.chatImage.getLayoutParams().height = dp2px(100);
								} else {
									holder.chatImage.getLayoutParams().width = dp2px(100);
									holder.chatImage.getLayoutParams().height = dp2px(150);
								}
								holder.chatImage.requestLayout();
								holder.chatImage.setImageBitmap(bmpOriginal);
								final File file2 = file;
								holder.chatImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.d(Constants.LOG_TAG, "Start activity");
										Intent intent = new Intent(MisMensajesActivity.this, ImageActivity.class);
										intent.putExtra("file", file2.getAbsolutePath());
										startActivity(intent);
									}
								});
							} catch (Exception e) {
								Log.e(Constants.LOG_TAG, e.getMessage(), e);
								holder.chatImage.getLayoutParams().width = dp2px(100);
								holder.chatImage.getLayoutParams().height = dp2px(150);
								holder.chatImage.requestLayout();
								holder.chatImage.setImageDrawable(getResources().getDrawable(R.drawable.imagenv_placeholder_azul));
								holder.chatImage.setOnClickListener(null);
							}
						} else {
							holder.chatImageDownload.setVisibility(View.VISIBLE);
							final ViewHolder theHolder = holder;
							holder.chatImageDownload.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									downloadFile(chatMessage, theHolder);
								}
							});
							holder.chatImage.getLayoutParams().width = dp2px(100);
							holder.chatImage.getLayoutParams().height = dp2px(150);
							holder.chatImage.requestLayout();
							holder.chatImage.setImageDrawable(getResources().getDrawable(R.drawable.imagenv_placeholder_azul));
							holder.chatImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									downloadFile(chatMessage, theHolder);
								}
							});
						}
					} else {
						Log.w(Constants.LOG_TAG, "Unknown message type2: " + chatMessage.getType());
					}
					return convertView2;
				} else {
					// Each conversation row previews its group's first message, which is the first
					// one the server listed for that number. The cast relies on getItem returning
					// a List in this mode.
					List<Mensaje> mensajes = (List<Mensaje>) getItem(position);
					final Mensaje mensajeAUsar = mensajes.get(0);
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View convertView2 = convertView;
					ViewHolderChat holder;
					if (convertView2 == null || !(convertView2.getTag() instanceof ViewHolderChat)) {
						convertView2 = inflater.inflate(R.layout.cell_chat, null);
						holder = createViewHolderChat(convertView2);
						convertView2.setTag(holder);
					} else {
						holder = (ViewHolderChat) convertView2.getTag();
					}
					// Voice and image previews show a fixed label and an icon that is green when
					// the file is stored locally and blue otherwise. Here existence alone counts,
					// whereas the message rows also require a non-zero length.
					if (mensajeAUsar.getType() == Mensaje.TYPE_AUDIO) {
						holder.text.setText("Mensaje de voz");
						File fullFileName = ClientUtils.getAudioFullFileName(mensajeAUsar);
						if (fullFileName.exists()) {
							holder.audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_verde_36dp));
						} else {
							holder.audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_azul_36dp));
						}
						holder.audio.setVisibility(View.VISIBLE);
						holder.image.setVisibility(View.GONE);
					} else if (mensajeAUsar.getType() == Mensaje.TYPE_IMAGE) {
						holder.text.setText("Fotografía");
						File fullFileName = ClientUtils.getImageFullFileName(mensajeAUsar);
						if (fullFileName.exists()) {
							holder.image.setImageDrawable(getResources().getDrawable(R.drawable.imagenv_placeholder_verde));
						} else {
							holder.image.setImageDrawable(getResources().getDrawable(R.drawable.imagenv_placeholder_azul));
						}
						holder.audio.setVisibility(View.GONE);
						holder.image.setVisibility(View.VISIBLE);
					} else {
						holder.audio.setVisibility(View.GONE);
						holder.image.setVisibility(View.GONE);
						holder.text.setText(mensajeAUsar.getText());
					}
					SimpleDateFormat format = new SimpleDateFormat("d/M/yy");
					format.setTimeZone(TimeZone.getDefault());
					// Messages younger than 24 * 3600 * 1000 = 86,400,000 ms show the time as
					// HH:mm; older ones show the date as d/M/yy. Either way the format uses the
					// default time zone.
					if (new Date().getTime() - mensajeAUsar.getCreation_date().getTime() < 24 * 3600 * 1000) {
						format = new SimpleDateFormat("HH:mm");
					}
					holder.dateInfo.setText(format.format(mensajeAUsar.getCreation_date()));
					// Own messages show the recipient's name and mobile. Incoming ones show the
					// sender's name_from, or Desconocido when it is empty, and mobile_from.
					if (mensajeAUsar.getSender() == Mensaje.MessageSender.MessageSenderMyself) {
						holder.name.setText(mensajeAUsar.getName());
						holder.number.setText(mensajeAUsar.getMobile());
					} else {
						holder.name.setText(!TextUtils.isEmpty(mensajeAUsar.getName_from()) ? mensajeAUsar.getName_from() : "Desconocido");
						holder.number.setText(mensajeAUsar.getMobile_from());
					}
					// Initials are the first two characters of the displayed name in upper case.
					// Desconocido gives DE, a one-letter name gives that letter, and an empty name
					// gives an empty string without failing, thanks to Math.min.
					holder.initials.setText(holder.name.getText().toString().substring(0, Math.min(2, holder.name.getText().toString().length())).toUpperCase());
					return convertView2;
				}
			}
			// Same bubble alignment rules as the conversation adapter's setAlignment, applied to
			// message-mode rows.
			private void setAlignment(ViewHolder holder, boolean isMe) {
				if (isMe) {
					holder.content.setBackgroundResource(R.drawable.bubbleoutgoing);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.contentWithBG.setLayoutParams(layoutParams);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.contentWithStatus.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.contentWithStatus.setLayoutParams(lp);
					layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.txtMessage.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams) holder.dateInfo.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.dateInfo.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams) holder.name.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.name.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams) holder.dateContainer.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.dateContainer.setLayoutParams(layoutParams);
				} else {
					holder.content.setBackgroundResource(R.drawable.bubbleincoming);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
					layoutParams.gravity = Gravity.LEFT;
					holder.contentWithBG.setLayoutParams(layoutParams);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.contentWithStatus.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.contentWithStatus.setLayoutParams(lp);
					layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
					layoutParams.gravity = Gravity.LEFT;
					holder.txtMessage.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams) holder.dateInfo.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.dateInfo.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams) holder.name.getLayoutParams();
					layoutParams.gravity = Gravity.LEFT;
					holder.name.setLayoutParams(layoutParams);
					layoutParams = (LinearLayout.LayoutParams) holder.dateContainer.getLayoutParams();
					layoutParams.gravity = Gravity.RIGHT;
					holder.dateContainer.setLayoutParams(layoutParams);
				}
			}
		};
		mTableView.setAdapter(mTableAdapter);
		mTableViewEmpty = findViewById(R.id.table_view_empty);
		mTableViewEmptyMessage = (TextView) findViewById(R.id.table_view_empty_message);

		mTipoChat = (SegmentedGroup) findViewById(R.id.tipo_chat);
		mTipoChat.setTintColor(Color.WHITE, getResources().getColor(R.color.recargadobleacuba));
		mTipoChat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (mPlaybackThread != null) {
					mPlaybackThread.stopPlayback();
				}
				if (i == R.id.tipo_1) {
					mTipoSelected = 1;
				} else if (i == R.id.tipo_0) {
					mTipoSelected = 0;
				}
				Log.d(Constants.LOG_TAG, "NEw selected: " + mTipoSelected + ". Messages size: " + mMensajes.size());
				// Switching modes stops playback and rebuilds the list only when there are
				// messages. The check() call below fires this listener before any data has loaded,
				// so at that point it only sets mTipoSelected to 0.
				if (mMensajes.size() > 0) {
					filterData();
				}
			}
		});
		mTipoChat.check(R.id.tipo_0);

		// The conversation panel starts hidden; back navigation and the panel routines test its
		// visibility to decide which overlay is open.
		mTableViewChatContainer.setVisibility(View.INVISIBLE);

		// Initial load with the blocking progress text. The reply fills mStatus and the lists and
		// always ends in filterData when it parses.
		loadData(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop audio playback
		if (mPlaybackThread != null) {
			mPlaybackThread.stopPlayback();
		}
	}

  @Override
  public void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    // Only the compose and balance panels are recorded, as booleans; an open conversation is not
    // saved. The ad flags are only logged here, and onResume reads them back from the ClientUtils
    // store.
    if (mNuevoSmsView.getVisibility() == View.VISIBLE) {
      Log.d(Constants.LOG_TAG, "Composing message!");
      b.putBoolean("composing", true);
    }
    if (mConsigueSaldoView.getVisibility() == View.VISIBLE) {
      Log.d(Constants.LOG_TAG, "Balance!");
      b.putBoolean("balance", true);
    }
		Log.d(Constants.LOG_TAG, "Saving process ad: " + mProcessIntertitial + ", Visited: " + mIntertitialVisited);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Reopens the saved panel at once, without the slide animation. The back button is shown, the
    // new-SMS button hidden and the panel scrolled to the top. Compose field contents are not
    // restored by this code.
    if (savedInstanceState.getBoolean("composing")) {
      Log.d(Constants.LOG_TAG, "Restoring compose view!");
      mButtonBack.setVisibility(View.VISIBLE);
      scrollTop(mNuevoSmsView);
      mButtonNewSms.setVisibility(View.INVISIBLE);
      mNuevoSmsView.bringToFront();
      mNuevoSmsView.setVisibility(View.VISIBLE);
    }
    if (savedInstanceState.getBoolean("balance")) {
      Log.d(Constants.LOG_TAG, "Balance view!");
      mButtonBack.setVisibility(View.VISIBLE);
		  scrollTop(mConsigueSaldoView);
			mButtonNewSms.setVisibility(View.INVISIBLE);
		  mConsigueSaldoView.bringToFront();
		  mConsigueSaldoView.setVisibility(View.VISIBLE);
    }
  }

	@Override
	protected void onStart() {
		super.onStart();
	}

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // After the default back handling, either the in-screen back logic runs or, while the status
    // view is visible, receivedOk is called.
    if (getStatusView().getVisibility() != View.VISIBLE) {
      mismensajes_back();
    } else {
      receivedOk();
    }
  }

  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent data) {
    Log.d(Constants.LOG_TAG, "MisMensajes.onActivityResult requestCode: " + reqCode + ", resultCode: " + resultCode);
	  Log.d(Constants.LOG_TAG, "data: " + data + ", " + (data != null ? data.getExtras() : "no data"));
	  // Every extra of the returned intent is logged, and the nested Facebook result bundle is
	  // logged separately when present.
	  if (data != null && data.getExtras() != null) {
		  for (String key : data.getExtras().keySet()) {
			  Object value = data.getExtras().get(key);
			  Log.d(Constants.LOG_TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
		  }
	  }
		if (data != null && data.getExtras() != null && data.getExtras().get("com.facebook.platform.protocol.RESULT_ARGS") != null) {
			Bundle b = (Bundle) data.getExtras().get("com.facebook.platform.protocol.RESULT_ARGS");
			for (String key : b.keySet()) {
				Object value = b.get(key);
				Log.d(Constants.LOG_TAG, String.format("Result: %s %s (%s)", key, value.toString(), value.getClass().getName()));
			}
		}
		// Every result goes to the Facebook CallbackManager whatever its request code or result
		// code, so a share dialog's outcome can reach the callback registered in setupFacebook.
		// The switch below handles only RESULT_OK.
		mCallbackManager.onActivityResult(reqCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      switch (reqCode) {
				// Voice and image results carry the saved file's path. The recipient is taken from
				// the compose form when in message mode or when the form is open; otherwise it is
				// the open conversation's header name and number. A null path sends nothing.
				case IMAGE_RESULT: {
					String imageFile = data.getStringExtra("image_file");
					if (imageFile != null) {
						Log.d(Constants.LOG_TAG, "Image file to send: " + imageFile);
						send_message((mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE) ?
										mNuevoSmsTextFieldNombre.getText().toString() : ((TextView) mTableHeaderChat.findViewById(R.id.name)).getText().toString(),
								(mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE) ? mNuevoSmsTextFieldCelular.getText().toString() :
										((TextView) mTableHeaderChat.findViewById(R.id.number)).getText().toString(), new File(imageFile), Mensaje.TYPE_IMAGE);
					}
					break;
				}
				case VOICE_RESULT: {
					String audioFile = data.getStringExtra("audio_file");
					if (audioFile != null) {
						Log.d(Constants.LOG_TAG, "Audio file to send: " + audioFile);
						send_message((mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE) ?
										mNuevoSmsTextFieldNombre.getText().toString() : ((TextView) mTableHeaderChat.findViewById(R.id.name)).getText().toString(),
								(mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE) ? mNuevoSmsTextFieldCelular.getText().toString() :
										((TextView) mTableHeaderChat.findViewById(R.id.number)).getText().toString(), new File(audioFile), Mensaje.TYPE_AUDIO);
					}
					break;
				}
        case CONTACT_PICKER_RESULT:
          Cursor cursor = null;
          try {
            Uri result = data.getData();
            Log.d(Constants.LOG_TAG, "Got a contact result: " + result.toString());
            // get the contact id from the Uri
            String id = result.getLastPathSegment();
            // All phone rows of the contact are queried by CONTACT_ID. The number comes from the
            // first row, and the display name is read from that same cursor position.
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
            int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = null;
            // Just take the first number
            if (cursor.moveToFirst()) {
              number = cursor.getString(numberIdx);
              Log.d(Constants.LOG_TAG, "Got: " + number);
            } else {
              Log.w(Constants.LOG_TAG, "No results");
            }
	          int nameIdx = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
	          String name = null;
            if (nameIdx != -1) {
	            name = cursor.getString(nameIdx);
	            Log.d(Constants.LOG_TAG, "Got: " + name);
            } else {
              Log.w(Constants.LOG_TAG, "No results for name");
            }
	          if (number != null) {
		          // Spaces and hyphens are removed and a 0053 prefix becomes +53. For example,
		          // 0053 5 123-4567 becomes 005351234567 and then +5351234567, which starts with
		          // +535 and has 11 characters, so it fills the number field. Any other shape
		          // shows the format dialog and leaves the field unchanged.
		          String number2 = number.trim().replaceAll(" ", "").replaceAll("-", "");
		          if (number2.startsWith("0053")) {
			          number2 = number2.replaceAll("0053", "+53");
		          }
		          if (number2.startsWith("+535") && number2.length() == 11) {
			          mNuevoSmsTextFieldCelular.setText(number2);
		          } else {
								new AlertDialog.Builder(this)
										.setTitle("Atención")
										.setMessage("El formato del celular no es correcto. Debe comenzar por +535 y tener 11 dígitos")
										.setNeutralButton("Aceptar", null)
										.setIcon(android.R.drawable.ic_dialog_info)
										.show();
								}
	          }
	          if (name != null) {
		          mNuevoSmsTextFieldNombre.setText(name);
	          }
          } catch (Exception e) {
            // A null URI, a contact with no phone rows (reading the name at no position throws) or
            // any other failure is logged and leaves the form as it was. The cursor is closed in
            // every case.
            Log.e(Constants.LOG_TAG, "Failed to get data", e);
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
	        break;
				// Reloads the list with the blocking progress text when this request code comes
				// back OK.
				case VERIFY_RESULT:
          loadData(true);
	        break;
  		}
    } else {
      Log.w(Constants.LOG_TAG, "Warning: activity result not ok (" + resultCode + ") for request code " + reqCode);
    }
  }

	/**
	 * Plays a voice message through a PlaybackThread and drives that row's seek bar and button.
	 * The listener's callbacks may arrive off the UI thread, so each one posts its view changes
	 * through runOnUiThread. If preparePlay fails, the player is discarded and an error dialog is
	 * shown.
	 */
	private void playAudio(Mensaje chatMessage, final ViewHolder holder) {
		File file = ClientUtils.getAudioFullFileName(chatMessage);
		Log.d(Constants.LOG_TAG, "Play " + file.getAbsolutePath());

		// Stop current playback; tapping the file that is playing only stops it
		boolean sameFile = false;
		if (mPlaybackThread != null) {
			if (mPlaybackThread.playing()) {
				Log.d(Constants.LOG_TAG, "Current Play " + mPlaybackThread.mAudioFile.getAbsolutePath());
				// Paths are compared ignoring case to decide whether the tap was on the file
				// already playing.
				sameFile = mPlaybackThread.mAudioFile.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath());
				mPlaybackThread.stopPlayback();
			}
			mPlaybackThread = null;
		}
		if (sameFile) {
			return;
		}
		// Start playing
		mPlaybackThread = new PlaybackThread(new PlaybackListener() {
			// Progress values are passed straight to the row's seek bar, whose range comes from
			// the row layout.
			@Override
			public void onProgress(final int progress) {
				MisMensajesActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.chatProgress.setProgress(progress);
					}
				});
			}

			@Override
			public void onCompletion() {
				MisMensajesActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.chatProgress.setProgress(0);
						holder.chatPlayOrDownload.setImageResource(R.drawable.ic_play_arrow_verde_36dp);
					}
				});
			}
		});
		// The button switches to the stop icon and the bar resets to 0 before playback starts.
		// Completion later restores the play icon and zero progress.
		if (mPlaybackThread.preparePlay(file)) {
			MisMensajesActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					holder.chatPlayOrDownload.setImageResource(R.drawable.ic_stop_verde_36dp);
					holder.chatProgress.setProgress(0);
				}
			});
			mPlaybackThread.startPlayback();
		} else {
			mPlaybackThread.stopPlayback();
			mPlaybackThread = null;
			new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("Parece que se ha producido un error y no se puede reproducir el mensaje de voz.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
		}
	}

	/**
	 * Logs the expected local file name for the message type and starts DownloadFileFromURL
	 * against client_file.php. Saving the file and updating the row happen in that task.
	 */
	private void downloadFile(Mensaje chatMessage, ViewHolder holder) {
		if (chatMessage.getType() == Mensaje.TYPE_AUDIO) {
			Log.d(Constants.LOG_TAG, "Downloading " + ClientUtils.getAudioFileName(chatMessage));
		}
		if (chatMessage.getType() == Mensaje.TYPE_IMAGE) {
			Log.d(Constants.LOG_TAG, "Downloading " + ClientUtils.getImageFileName(chatMessage));
		}
		String url = Constants.kRDC_S + "client_file.php";
		Log.d(Constants.LOG_TAG, "Downloading " + url);
		new DownloadFileFromURL(chatMessage, holder).execute(url);
	}

	/**
	 * Downloads one message's attachment into memory on a background thread. Back on the UI thread
	 * it writes the bytes to the message's audio or image path and switches the row to its ready
	 * state. A horizontal progress dialog from 0 to 100 stays up while the task runs.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		ProgressDialog progressDialog;
		Mensaje chatMessage;
		ViewHolder holder;
		ByteArrayOutputStream output;

		public DownloadFileFromURL(Mensaje chatMessage, ViewHolder holder) {
			this.chatMessage = chatMessage;
			this.holder = holder;
			// The whole file is buffered in memory until onPostExecute. An empty buffer at the end
			// is the only signal of failure.
			this.output = new ByteArrayOutputStream();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(MisMensajesActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The client headers travel as query parameters after the message id. Each header name
			// is replaced by its md5Raw digest, and name and value are URL-encoded. For message
			// 42, the URL becomes client_file.php?id=42 followed by one &name=value pair per
			// header.
			StringBuilder sbParams = new StringBuilder(arg0[0]);
			try {
				InputStream input = null;
				byte data[] = new byte[1024];
				long total = 0;
				int count;

				Map<String, String> headers = ClientUtils.clientHeaders();
				Iterator<String> iterator = headers.keySet().iterator();
				sbParams.append("?id=" + chatMessage.getId());
				while (iterator.hasNext()) {
					String key = iterator.next();
					sbParams.append("&");
					sbParams.append(URLEncoder.encode(DigestUtils.md5Raw(key), "UTF-8"));
					sbParams.append("=");
					sbParams.append(URLEncoder.encode(headers.get(key), "UTF-8"));
				}

				URL url2 = new URL(sbParams.toString());
				Log.d(Constants.LOG_TAG, "URL: " + sbParams.toString());
				HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();
				urlConnection.setUseCaches(false);
				urlConnection.connect();

				// getContentLength gives -1 when the server sends no length. That, a zero length
				// or any status other than 200 leaves the buffer empty, and onPostExecute reports
				// it as a failed download.
				int contentLength = urlConnection.getContentLength();
				Log.d(Constants.LOG_TAG, "File length: " + contentLength);
				int classResponseCode = urlConnection.getResponseCode();
				Log.d(Constants.LOG_TAG, "Response code: " + classResponseCode);
				if (classResponseCode == HttpURLConnection.HTTP_OK && contentLength > 0) {
					// download the file
					input = new BufferedInputStream(urlConnection.getInputStream(), 8192);

					while ((count = input.read(data)) != -1) {
						total += count;
						// Percent is total * 100 / contentLength in long arithmetic, so 512 bytes
						// of 2048 gives 25. Each value is sent as a string and parsed back to int
						// in onProgressUpdate.
						publishProgress("" + (int) ((total * 100) / contentLength));
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();
				} else {
					output.flush();
					output.close();
				}

			} catch (Exception e) {
				Log.e(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
				// The bytes of a broken download are dropped, so it is reported and not saved.
				output.reset();
			}

			return null;
		}

		protected void onProgressUpdate(String... progress) {
			Log.d(Constants.LOG_TAG, "Progress: " + progress[0]);
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}


		@Override
		protected void onPostExecute(String file_url) {
			progressDialog.dismiss();
			Log.d(Constants.LOG_TAG, "Output size: " + output.size());
			// A non-empty buffer is written to the path derived from the message's type and id.
			// Those are the same paths the adapters check, so any later bind also shows the file
			// as stored.
			if (output.size() > 0) {
				FileOutputStream fos = null;
				File file = null;
				if (chatMessage.getType() == Mensaje.TYPE_AUDIO) {
					file = ClientUtils.getAudioFullFileName(chatMessage);
				} else {
					file = ClientUtils.getImageFullFileName(chatMessage);
				}
				// A write error is only logged; the code that follows still switches the row to
				// its ready state.
				try {
					fos = new FileOutputStream(file);
					output.writeTo(fos);
					Log.d(Constants.LOG_TAG, "New sms file at " + file.getAbsolutePath());
				} catch (Exception e) {
					Log.e(Constants.LOG_TAG, "Error", e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							Log.e(Constants.LOG_TAG, "Error", e);
						}
					}
				}
				// The row that started the download is switched to its "ready" state directly
				// instead of waiting for a list refresh, unless it now shows another message.
				if (!chatMessage.getId().equals(holder.mensaje.getId()))
					return;
				final ViewHolder theHolder = holder;
				final File file2 = file;
				// Same ready-state styling and click actions as an adapter bind for a stored file:
				// green play icons for voice, and a sized bitmap that opens ImageActivity for
				// images.
				if (chatMessage.getType() == Mensaje.TYPE_AUDIO) {
					holder.chatPlayOrDownload.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_verde_36dp));
					holder.chatFileReady.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_verde_48dp));
					holder.chatProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar2));
					holder.chatProgress.setThumb(getResources().getDrawable(R.drawable.progress_bar2_thumb));
					holder.chatPlayOrDownload.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							playAudio(chatMessage, theHolder);
						}
					});
				} else {
					try {
						holder.chatImageDownload.setVisibility(View.GONE);
						PhotoGenerator generator = new PhotoGenerator(MisMensajesActivity.this);
						Bitmap bmpOriginal = generator.generatePhotoWithValue(file.getAbsolutePath(), 0);
						if (bmpOriginal.getWidth() > bmpOriginal.getHeight()) {
							holder.chatImage.getLayoutParams().width = dp2px(150);
							holder.chatImage.getLayoutParams().height = dp2px(100);
						} else {
							holder.chatImage.getLayoutParams().width = dp2px(100);
							holder.chatImage.getLayoutParams().height = dp2px(150);
						}
						holder.chatImage.requestLayout();
						holder.chatImage.setImageBitmap(bmpOriginal);
						holder.chatImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d(Constants.LOG_TAG, "Start activity");
								Intent intent = new Intent(MisMensajesActivity.this, ImageActivity.class);
								intent.putExtra("file", file2.getAbsolutePath());
								startActivity(intent);
							}
						});
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG, e.getMessage(), e);
						holder.chatImage.getLayoutParams().width = dp2px(100);
						holder.chatImage.getLayoutParams().height = dp2px(150);
						holder.chatImage.requestLayout();
						holder.chatImage.setImageDrawable(getResources().getDrawable(R.drawable.imagenv_placeholder_azul));
						holder.chatImage.setOnClickListener(null);
					}
				}

			} else {
				// A download with no bytes only shows this notice; the row keeps its download
				// state so the user can try again.
				new AlertDialog.Builder(MisMensajesActivity.this)
						.setTitle("Atención")
						.setMessage("No se puede descargar el fichero del mensaje.")
						.setNeutralButton("Aceptar", null)
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
			}
		}
	}

  /**
   * Creates the callback manager that onActivityResult forwards to and registers a share callback
   * on mShareDialog. Only onSuccess leads anywhere, to mismensajes_share_fb_completed; cancel and
   * error are just logged.
   */
  private void setupFacebook() {
		mCallbackManager = CallbackManager.Factory.create();
		mShareDialog = new ShareDialog(this);
		mShareDialog.registerCallback(
				mCallbackManager,
				new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						Log.d(Constants.LOG_TAG, "Shared FB OK? " + result.getPostId());

						mismensajes_share_fb_completed();
					}
					@Override
					public void onCancel() {
						Log.d(Constants.LOG_TAG, "Share FB Cancel");
					}
					@Override
					public void onError(FacebookException error) {
						Log.e(Constants.LOG_TAG, "Share FB Error: " + error.getMessage(), error);
					}
				});
	}

	/**
	 * The flags are the ones the ad listener stores through ClientUtils. When an ad was opened,
	 * both flags are removed before reporting, so the reward is requested once per ad, and a new
	 * interstitial is requested for the next tap.
	 */
	protected void onResume() {
		super.onResume();

		mIntertitialVisited = ClientUtils.storeBoolean("sms.mIntertitialVisited");
		mProcessIntertitial = ClientUtils.storeBoolean("sms.mProcessIntertitial");
		Log.d(Constants.LOG_TAG, "Restoring process ad: " + mProcessIntertitial + ", Visited: " + mIntertitialVisited);
		if (mProcessIntertitial) {
			ClientUtils.removeStore("sms.mIntertitialVisited");
			ClientUtils.removeStore("sms.mProcessIntertitial");

			// mIntertitialVisited was just read from the store, so the reward request built here
			// sends it before requestNewInterstitial resets it to false.
			mismensajes_share_vi_completed();

			requestNewInterstitial();
		}
	}

	/**
	 * Builds the one interstitial listener reused by every ad request and asks for the first ad.
	 * onOpened marks the ad as shown and onClicked marks it as visited, in both the fields and the
	 * ClientUtils store.
	 */
	private void setupAds() {
		Log.i(Constants.LOG_TAG, "setupAds");
		mListener = new AdColonyInterstitialListener() {
			@Override
			public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
				// Only a filled request makes mInterstitial non-null, and mismensajes_share_vi
				// requires that before it offers the video.
				mInterstitial = adColonyInterstitial;
				boolean visited = ClientUtils.storeBoolean("sms.mIntertitialVisited");
				boolean process = ClientUtils.storeBoolean("sms.mProcessIntertitial");
				Log.d(Constants.LOG_TAG, "********** New Ad loaded. process="+process+",visited="+visited);
			}
			@Override
			public void onRequestNotFilled(AdColonyZone zone) {
				Log.e(Constants.LOG_TAG, "Failed to load ad!");
			}
			@Override
			public void onOpened(AdColonyInterstitial ad) {
				Log.d(Constants.LOG_TAG, "********** Ad shown");
				// Setting this flag is what makes the next onResume send the video reward and
				// request a fresh ad.
				mProcessIntertitial = true;
				ClientUtils.store("sms.mProcessIntertitial", "true");
			}
			@Override
			public void onClosed(AdColonyInterstitial ad) {
				boolean visited = ClientUtils.storeBoolean("sms.mIntertitialVisited");
				Log.d(Constants.LOG_TAG, "********** Ad dismissed. Visited="+visited);
			}
			@Override
			public void onLeftApplication(AdColonyInterstitial ad) {
				Log.i(Constants.LOG_TAG, "********** Ad left application");
			}
			@Override
			public void onClicked(AdColonyInterstitial ad) {
				Log.d(Constants.LOG_TAG, "********** Ad clicked");
				// A click is reported with the reward as visited=1.
				mIntertitialVisited = true;
				ClientUtils.store("sms.mIntertitialVisited", "true");
			}
		};
		requestNewInterstitial();
	}

	/**
	 * Drops the current ad and resets both in-memory flags before the new request. The stored
	 * copies are removed separately, in onResume.
	 */
	private void requestNewInterstitial() {
		Log.i(Constants.LOG_TAG, "Requesting Ad...");
		mInterstitial = null;
		mIntertitialVisited = false;
		mProcessIntertitial = false;
		AdColony.requestInterstitial("YOUR_ADCOLONY_ZONE_ID", mListener);

	}

	/**
	 * Reports a successful Facebook share to client_share_fb.php. The reply may carry a msg, with
	 * an optional title, that is shown before returning to the list. visited is sent as the text
	 * true or false, from the Boolean field.
	 */
	private void mismensajes_share_fb_completed() {
		prepareToSend("Espera...");

		String url = Constants.kRDC_S + "client_share_fb.php";
		StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Response: " + response);
				try {
					Map<String, String> map = new GsonBuilder()
							.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
							.create()
							.fromJson(response, new TypeToken<HashMap<String, String>>() {
							}.getType());
					// With a msg the panel closes only when the dialog's button is pressed;
					// without one it closes at once. Both paths go through
					// mismensajes_back_and_reload, which also reloads the balance.
					if (map.get("msg") != null) {
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle(map.get("title") != null ? map.get("title") : "Atención")
								.setMessage(map.get("msg"))
								.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mismensajes_back_and_reload();
									}
								})
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
					} else {
						mismensajes_back_and_reload();
					}
				} catch (Exception e) {
					// A reply that cannot be read as a string map, including an empty one that
					// parses to null, is only logged and the current panel stays open.
					Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network failure the waiting state is cleared with no dialog.
				receivedOk();
				Log.d(Constants.LOG_TAG, "Error: " + error);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = ClientUtils.clientHeaders();
				Log.d(Constants.LOG_TAG, "Header: " + headers);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("visited", "" + mIntertitialVisited);
				return params;
			}
		};

		// Every request in this class is tagged with the class name, which is what
		// RequestQueue.cancelAll(tag) matches. Each also uses a zero initial timeout, one retry
		// and the default backoff multiplier.
		localPost.setTag(getClass().getName());
		localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		getRequestQueue().add(localPost);
	}

	/**
	 * Reports a watched video to client_share_video.php with visited as 1 or 0. The value is
	 * captured before the request is built, so the flag reset that follows in onResume does not
	 * affect it.
	 */
	private void mismensajes_share_vi_completed() {
		String visited = mIntertitialVisited ? "1" : "0";
		Log.d(Constants.LOG_TAG, "Share vi completed. Visited=" + visited);
		prepareToSend("Espera...");

		String url = Constants.kRDC_S + "client_share_video.php";
		final String visitedf = visited;
		StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Share vi response: " + response);
				try {
					Map<String, String> map = new GsonBuilder()
							.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
							.create()
							.fromJson(response, new TypeToken<HashMap<String, String>>() {
							}.getType());
					if (map.get("msg") != null) {
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle(map.get("title") != null ? map.get("title") : "Atención")
								.setMessage(map.get("msg"))
								.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mismensajes_back_and_reload();
									}
								})
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
					} else {
						mismensajes_back_and_reload();
					}
				} catch (Exception e) {
					Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Error: " + error);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = ClientUtils.clientHeaders();
				Log.d(Constants.LOG_TAG, "Header: " + headers);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("visited", visitedf);
				return params;
			}
		};

		localPost.setTag(getClass().getName());
		localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		getRequestQueue().add(localPost);
	}

	/**
	 * Deletes one message on the server by id. An error field in the reply is shown as it is, and
	 * the local lists are left untouched in that case.
	 */
	private void mismensajes_delete(final Mensaje chatMessage) {
		prepareToSend("Enviado datos...");

		String url = Constants.kRDC_S + "client_delete_sms.php";
		StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Response: " + response);
				try {
					Map<String, String> map = new GsonBuilder()
							.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
							.create()
							.fromJson(response, new TypeToken<HashMap<String, String>>() {
							}.getType());
					// Only an explicit error key counts as failure; any other readable reply is
					// treated as a successful delete.
					if (map.get("error") != null) {
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle("Error")
								.setMessage(map.get("error"))
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
					} else {
						// In conversation mode the message leaves the open conversation at once,
						// so that list updates before the full reload. mMensajesChat is the list
						// held in mChats, so both change.
						if (mTipoSelected == 1) {
							mMensajesChat.remove(chatMessage);
							mTableAdapterChat.notifyDataSetChanged();
						}
						loadData(true);
					}
				} catch (Exception e) {
					Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
					new AlertDialog.Builder(MisMensajesActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Error: " + error);
				new AlertDialog.Builder(MisMensajesActivity.this)
						.setTitle("Error")
						.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
						.setNeutralButton("Aceptar", null)
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = ClientUtils.clientHeaders();
				Log.d(Constants.LOG_TAG, "Header: " + headers);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", "" + chatMessage.getId());
				return params;
			}
		};

		localPost.setTag(getClass().getName());
		localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		getRequestQueue().add(localPost);
	}

	/**
	 * Checks the like requirement, as every send entry point does, then opens the compose form
	 * prefilled from the chosen message.
	 */
	private void mismensajes_resend(final Mensaje chatMessage) {
		if (mPlaybackThread != null) {
			mPlaybackThread.stopPlayback();
		}
		if (((RecargaNautaApp) getApplication()).getLikeRequired()) {
			new AlertDialog.Builder(MisMensajesActivity.this)
					.setTitle("Atención")
					.setMessage("Para continuar enviando SMS es necesario que te guste esta app. Puedes darle a ME GUSTA en el botón que encontrarás en la pestaña de AJUSTES.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
		} else {
			mismensajes_newSms_withData(chatMessage);
		}
	}

	/**
	 * Slides out whichever overlay is visible, checking compose, then conversation, then balance,
	 * and reloads the list once the animation ends. The end listener re-checks visibility in the
	 * same order, so it hides the same panel it animated.
	 */
	private void mismensajes_back_and_reload() {
		final View theView = mNuevoSmsView.getVisibility() == View.VISIBLE ? mNuevoSmsView : mTableViewChatContainer.getVisibility() == View.VISIBLE ? mTableViewChatContainer : mConsigueSaldoView;
		ViewUtils.fadeOut(mButtonBack, 250);
		Animation animation = AnimationUtils.loadAnimation(MisMensajesActivity.this, R.anim.slide_out_right);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The balance panel is the fallback, so calling this with no overlay open animates
				// and hides the balance panel, which is already hidden, and still reloads.
				if (mNuevoSmsView.getVisibility() == View.VISIBLE) {
					mNuevoSmsView.setVisibility(View.INVISIBLE);
				} else if (mTableViewChatContainer.getVisibility() == View.VISIBLE) {
					mTableViewChatContainer.setVisibility(View.INVISIBLE);
				} else {
					mConsigueSaldoView.setVisibility(View.INVISIBLE);
				}
				ViewUtils.fadeIn(mButtonNewSms, 250);
				loadData(true);
			}

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		theView.startAnimation(animation);
	}

	/**
	 * Closes the visible overlay with a slide, checking compose, balance and conversation in that
	 * order. The compose and balance panels are scrolled back to the top for their next opening.
	 * With no overlay open, it asks whether to leave the app, but only while the status view is
	 * hidden.
	 */
	private void mismensajes_back() {
  	if (mPlaybackThread != null) {
  		mPlaybackThread.stopPlayback();
  	}
		if (mNuevoSmsView.getVisibility() == View.VISIBLE) {
			ViewUtils.fadeOut(mButtonBack, 250);
			Animation animation = AnimationUtils.loadAnimation(MisMensajesActivity.this, R.anim.slide_out_right);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					mNuevoSmsView.setVisibility(View.INVISIBLE);
					scrollTop(mNuevoSmsView);
					ViewUtils.fadeIn(mButtonNewSms, 250);
				}

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			mNuevoSmsView.startAnimation(animation);
		} else if (mConsigueSaldoView.getVisibility() == View.VISIBLE) {
			ViewUtils.fadeOut(mButtonBack, 250);
			Animation animation = AnimationUtils.loadAnimation(MisMensajesActivity.this, R.anim.slide_out_right);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					mConsigueSaldoView.setVisibility(View.INVISIBLE);
					scrollTop(mConsigueSaldoView);
					ViewUtils.fadeIn(mButtonNewSms, 250);
				}

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			mConsigueSaldoView.startAnimation(animation);
		} else if (mTableViewChatContainer.getVisibility() == View.VISIBLE) {
			ViewUtils.fadeOut(mButtonBack, 250);
			Animation animation = AnimationUtils.loadAnimation(MisMensajesActivity.this, R.anim.slide_out_right);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					mTableViewChatContainer.setVisibility(View.INVISIBLE);
					ViewUtils.fadeIn(mButtonNewSms, 250);
				}

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			mTableViewChatContainer.startAnimation(animation);
		} else {
			if (getStatusView().getVisibility() != View.VISIBLE) {
				new AlertDialog.Builder(this)
						.setTitle("Atención")
						.setMessage("¿Deseas salir de la aplicación?")
						.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setNegativeButton("No", null)
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
			}
		}
	}

	/**
	 * Facebook share flow. If a share dialog can show a link, ask client_share_request.php for the
	 * link to share, then show an optional server message and open the share dialog with that link
	 * and fixed title, image and description.
	 */
	private void mismensajes_share_fb() {
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			prepareToSend("Espera...");

			String url = Constants.kRDC_S + "client_share_request.php";
		    StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					receivedOk();
					Log.d(Constants.LOG_TAG, "Response: " + response);
					try {
						Map<String,String> map = new GsonBuilder()
								.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
								.create()
								.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
						final String url = map.get("url");
						// An error key wins over msg. With msg, sharing waits for the confirmation
						// button; with neither key, the share dialog opens at once.
						if (map.get("error") != null) {
							new AlertDialog.Builder(MisMensajesActivity.this)
									.setTitle("Error")
									.setMessage(map.get("error"))
									.setNeutralButton("Aceptar", null)
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
						} else if (map.get("msg") != null) {
							new AlertDialog.Builder(MisMensajesActivity.this)
									.setTitle("Atención")
									.setMessage(map.get("msg"))
									.setPositiveButton("Ok, ¡DALE!", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String shareText = "Recargas Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba " + url;
											ShareLinkContent content = new ShareLinkContent.Builder()
													.setContentUrl(Uri.parse(url))
													.setImageUrl(Uri.parse("http://www.app-site.example/icono_app.png"))
													.setContentTitle("RecargasNauta App")
													.setContentDescription(shareText)
													.build();
											ShareDialog.show(MisMensajesActivity.this, content);
										}
									})
									.setNegativeButton("Cancelar", null)
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
						} else {
							String shareText = "Recargas Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba " + url;
							ShareLinkContent content = new ShareLinkContent.Builder()
									.setContentUrl(Uri.parse(url))
									.setImageUrl(Uri.parse("http://www.app-site.example/icono_app.png"))
									.setContentTitle("RecargasNauta App")
									.setContentDescription(shareText)
									.build();
							ShareDialog.show(MisMensajesActivity.this, content);
						}
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle("Error")
								.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					receivedOk();
					Log.d(Constants.LOG_TAG, "Error: " + error);
					new AlertDialog.Builder(MisMensajesActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = ClientUtils.clientHeaders();
					Log.d(Constants.LOG_TAG, "Header: " + headers);
					return headers;
				}
			    @Override
			    protected Map<String,String> getParams(){
			    	// The request sends type fb and a link that carries the md5 of the device's
			    	// vendor identifier and the app name. The WhatsApp and video flows build the
			    	// same link with their own p and type values.
			    	String iface = DigestUtils.md5(ClientUtils.clientInfo().get("identifier_for_vendor"));
			    	String app = ClientUtils.clientInfo().get("app");
			    	String url = "https://www.sms-service.example/app.php?p=fb&c=" + iface + "&a=" + app;
			    	Map<String, String> params = new HashMap<String, String>();  
			        params.put("type", "fb");
			        params.put("url", url);
			        return params;  
			    }
			};

			localPost.setTag(getClass().getName());
			localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			getRequestQueue().add(localPost);
		} else {
			new AlertDialog.Builder(MisMensajesActivity.this)
					.setTitle("Error")
					.setMessage("Es necesario que configures una cuenta de Facebook en tu celular.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
		}
	}

	/**
	 * Reports whether a package is installed. getPackageInfo throws NameNotFoundException for an
	 * unknown package, which the catch turns into false. It is called only with the WhatsApp
	 * package name.
	 */
	private boolean isWhatsappInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean installed;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Same request flow as the Facebook share with type wu, guarded by the installed check. The
	 * share itself is a plain-text ACTION_SEND carrying a fixed sentence followed by the server's
	 * link.
	 */
	private void mismensajes_share_wa() {
		if (isWhatsappInstalled("com.whatsapp")) {
			prepareToSend("Espera...");
	
			String url = Constants.kRDC_S + "client_share_request.php";
		    StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					receivedOk();
					Log.d(Constants.LOG_TAG, "Response: " + response);
					try {
						Map<String,String> map = new GsonBuilder()
								.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
								.create()
								.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
						final String url = map.get("url");
						if (map.get("error") != null) {
							new AlertDialog.Builder(MisMensajesActivity.this)
									.setTitle("Error")
									.setMessage(map.get("error"))
									.setNeutralButton("Aceptar", null)
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
						} else if (map.get("msg") != null) {
							new AlertDialog.Builder(MisMensajesActivity.this)
									.setTitle("Atención")
									.setMessage(map.get("msg"))
									.setPositiveButton("Ok, ¡DALE!", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String shareText = "Recargas Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba " + url;
											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND);
											sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
											sendIntent.setType("text/plain");
											// setPackage restricts the intent to WhatsApp, so no
											// app chooser is shown.
											sendIntent.setPackage("com.whatsapp");
											startActivity(sendIntent);
										}
									})
									.setNegativeButton("Cancelar", null)
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
						} else {
							String shareText = "Recargas Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba " + url;
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							sendIntent.setType("text/plain");
							sendIntent.setPackage("com.whatsapp");
							startActivity(sendIntent);
						}
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle("Error")
								.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					receivedOk();
					Log.d(Constants.LOG_TAG, "Error: " + error);
					new AlertDialog.Builder(MisMensajesActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = ClientUtils.clientHeaders();
					Log.d(Constants.LOG_TAG, "Header: " + headers);
					return headers;
				}
			    @Override
			    protected Map<String,String> getParams(){
			    	String iface = DigestUtils.md5(ClientUtils.clientInfo().get("identifier_for_vendor"));
			    	String app = ClientUtils.clientInfo().get("app");
			    	String url = "https://www.sms-service.example/app.php?p=wu&c=" + iface + "&a=" + app;
			    	Map<String, String> params = new HashMap<String, String>();
			        params.put("type", "wu");
			        params.put("url", url);
			        return params;  
			    }
			};

			localPost.setTag(getClass().getName());
			localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			getRequestQueue().add(localPost);
		} else {
			new AlertDialog.Builder(MisMensajesActivity.this)
					.setTitle("Error")
					.setMessage("Debes instalar WhatsApp para poder compartir.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
		}
	}

	/**
	 * Video reward flow, offered only once an interstitial has loaded. The server is told about
	 * the ad view first (type ad), then the interstitial is shown, after an optional server
	 * message. The reward is claimed later by onResume through the opened flag.
	 */
	private void mismensajes_share_vi() {
		if (mInterstitial != null) {
			prepareToSend("Espera...");

			String url = Constants.kRDC_S + "client_share_request.php";
			StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					receivedOk();
					Log.d(Constants.LOG_TAG, "Response: " + response);
					try {
						Map<String,String> map = new GsonBuilder()
								.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
								.create()
								.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
						String url = map.get("url");
						if (map.get("error") != null) {
							new AlertDialog.Builder(MisMensajesActivity.this)
									.setTitle("Error")
									.setMessage(map.get("error"))
									.setNeutralButton("Aceptar", null)
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
						} else if (map.get("msg") != null) {
							new AlertDialog.Builder(MisMensajesActivity.this)
									.setTitle("Ok, ¡DALE!")
									.setMessage(map.get("msg"))
									.setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// mInterstitial is read when the button is pressed,
											// not when the reply arrived.
											mInterstitial.show();
										}
									})
									.setNegativeButton("Cancelar", null)
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
						} else {
							mInterstitial.show();
						}
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle("Error")
								.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					receivedOk();
					Log.d(Constants.LOG_TAG, "Error: " + error);
					new AlertDialog.Builder(MisMensajesActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = ClientUtils.clientHeaders();
					Log.d(Constants.LOG_TAG, "Header: " + headers);
					return headers;
				}
				@Override
				protected Map<String,String> getParams(){
					String iface = DigestUtils.md5(ClientUtils.clientInfo().get("identifier_for_vendor"));
					String app = ClientUtils.clientInfo().get("app");
					String url = "https://www.sms-service.example/app.php?p=ad&c=" + iface + "&a=" + app;
					Map<String, String> params = new HashMap<String, String>();
					params.put("type", "ad");
					params.put("url", url);
					return params;
				}
			};

			localPost.setTag(getClass().getName());
			localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			getRequestQueue().add(localPost);
		} else {
			new AlertDialog.Builder(MisMensajesActivity.this)
					.setTitle("Atención")
					.setMessage("En estos momentos no disponemos de ningún video para mostrarte. Inténtalo de nuevo más tarde.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
		}
	}

	/**
	 * Leaves for the recharge screen with empty name, mobile and coupon extras, finishes this
	 * activity and disables the transition animation.
	 */
	private void mismensajes_share_recargar() {
		Log.d(Constants.LOG_TAG, "Going nueva recarga with data...");

		Intent intent = new Intent(this, NuevaRecargaActivity.class);
		Bundle b = new Bundle();
		b.putString("name", "");
		b.putString("mobile", "");
	  b.putString("cupon", "");
		intent.putExtras(b);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
	}

	/**
	 * Entry point of the new-SMS button. It stops playback, checks the like requirement and opens
	 * an empty compose form.
	 */
	private void mismensajes_newSms() {
		if (mPlaybackThread != null) {
			mPlaybackThread.stopPlayback();
		}
		Log.d(Constants.LOG_TAG, "Current config: " + ((RecargaNautaApp) getApplication()));
		if (((RecargaNautaApp) getApplication()).getLikeRequired()) {
			new AlertDialog.Builder(MisMensajesActivity.this)
					.setTitle("Atención")
					.setMessage("Para continuar enviando SMS es necesario que te guste esta app. Puedes darle a ME GUSTA en el botón que encontrarás en la pestaña de AJUSTES.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
		} else {
			mismensajes_newSms_withData(null);
		}
	}

	/**
	 * Opens the compose panel. Earlier errors are cleared, and the name and number are filled from
	 * the message: the recipient for an own message, the sender for an incoming one, blank for
	 * null. The text and counter are always emptied before the panel slides in.
	 */
	private void mismensajes_newSms_withData(Mensaje chatMessage) {
		Log.d(Constants.LOG_TAG, "Using chat message: " + chatMessage);
		ViewUtils.fadeIn(mButtonBack, 250);

		scrollTop(mNuevoSmsView);
		mNuevoSmsTextFieldNombre.setError(null);
		mNuevoSmsTextFieldCelular.setError(null);
		mNuevoSmsTextFieldTexto.setError(null);
		mNuevoSmsTextFieldTextoChat.setError(null);

		mButtonNewSms.setVisibility(View.INVISIBLE);
		mNuevoSmsView.bringToFront();
		// Empty fields on the message become empty strings rather than the previous form contents.
		if (chatMessage != null && chatMessage.getSender() == Mensaje.MessageSender.MessageSenderMyself) {
			mNuevoSmsTextFieldNombre.setText(!TextUtils.isEmpty(chatMessage.getName()) ? chatMessage.getName() : "");
			mNuevoSmsTextFieldCelular.setText(!TextUtils.isEmpty(chatMessage.getMobile()) ? chatMessage.getMobile() : "");
		} else if (chatMessage != null && chatMessage.getSender() == Mensaje.MessageSender.MessageSenderSomeone) {
			mNuevoSmsTextFieldNombre.setText(!TextUtils.isEmpty(chatMessage.getName_from()) ? chatMessage.getName_from() : "");
			mNuevoSmsTextFieldCelular.setText(!TextUtils.isEmpty(chatMessage.getMobile_from()) ? chatMessage.getMobile_from() : "");
		} else {
			mNuevoSmsTextFieldNombre.setText("");
			mNuevoSmsTextFieldCelular.setText("");
		}
		mNuevoSmsTextFieldTexto.setText("");
	  mNuevoSmsFooter.setText("0/160 caracteres");

		Animation animation = AnimationUtils.loadAnimation(MisMensajesActivity.this, R.anim.slide_in_left);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				mNuevoSmsView.setVisibility(View.VISIBLE);
			}

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		mNuevoSmsView.startAnimation(animation);
	}

	/**
	 * Validates and sends a text SMS from either the compose form or the open conversation, after
	 * the like check.
	 */
	private void mismensajes_send() {
 		if (((RecargaNautaApp) getApplication()).getLikeRequired()) {
			new AlertDialog.Builder(MisMensajesActivity.this)
					.setTitle("Atención")
					.setMessage("Para continuar enviando SMS es necesario que te guste esta app. Puedes darle a ME GUSTA en el botón que encontrarás en la pestaña de AJUSTES.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
			return;
		}
		hideKeyboard();
  	mNuevoSmsTextFieldNombre.setError(null);
  	mNuevoSmsTextFieldCelular.setError(null);
  	mNuevoSmsTextFieldTexto.setError(null);
  	mNuevoSmsTextFieldTextoChat.setError(null);

  	String mNuevoSmsTextFieldNombreText;
  	// The conversation header number is read first because it is also the fallback number in
  	// conversation mode when parsing fails or the number is not mobile.
  	final String mNuevoSmsTextFieldCelularText2 = ((TextView) mTableHeaderChat.findViewById(R.id.number)).getText().toString();
  	String mNuevoSmsTextFieldTextoText;
  	boolean cancel = false;
  	View focusView = null;

		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber phoneUtil = null;
		String countryCode = null;
		String mNuevoSmsTextFieldCelularText = mNuevoSmsTextFieldCelularText2;
		try {
			// The number comes from the compose form in message mode or when the form is open,
			// otherwise from the conversation header. With an empty default region, only numbers
			// with a leading + parse. countryCode is set only for valid mobile or
			// fixed-line-or-mobile numbers, so every other case fails the Cuba check below.
			phoneUtil = util.parse(mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ?
							mNuevoSmsTextFieldCelular.getText().toString() : mNuevoSmsTextFieldCelularText2, "");
			if (util.isValidNumber(phoneUtil)) {
				PhoneNumberUtil.PhoneNumberType type = util.getNumberType(phoneUtil);
				if (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
					countryCode = util.getRegionCodeForCountryCode(phoneUtil.getCountryCode());
					mNuevoSmsTextFieldCelularText = util.format(phoneUtil, PhoneNumberUtil.PhoneNumberFormat.E164);
				}
			}
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
		}

		mNuevoSmsTextFieldNombreText = mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ?
				mNuevoSmsTextFieldNombre.getText().toString() : ((TextView) mTableHeaderChat.findViewById(R.id.name)).getText().toString();

		// In the form the raw typed text is checked; in a conversation the E.164 form is checked
		// when parsing succeeded. For example, +53 5123 4567 typed with spaces has 13 characters
		// and fails the 11-character rule even if its region is cu.
		String mNuevoSmsTextFieldCelularText3 = mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ?
				mNuevoSmsTextFieldCelular.getText().toString() : mNuevoSmsTextFieldCelularText;

		mNuevoSmsTextFieldTextoText = mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ?
				mNuevoSmsTextFieldTexto.getText().toString().trim() : mNuevoSmsTextFieldTextoChat.getText().toString().trim();

		// Any newline becomes a space, so the server never receives a line break in sms_text.
		mNuevoSmsTextFieldTextoText = mNuevoSmsTextFieldTextoText.replaceAll("\n", " ");

		Log.d(Constants.LOG_TAG, "Region is " + countryCode + " for " + mNuevoSmsTextFieldCelularText);

		// Checks run in order and stop at the first failure: name present, number present, region
		// cu, 11 characters containing +535, non-empty text. Errors are set on the compose form
		// fields, except the region error, which goes to the conversation text box in conversation
		// mode.
		if (TextUtils.isEmpty(mNuevoSmsTextFieldNombreText)) {
      mNuevoSmsTextFieldNombre.setError("Este campo es obligatorio");
      focusView = mNuevoSmsTextFieldNombre;
      cancel = true;
    } else if (TextUtils.isEmpty(mNuevoSmsTextFieldCelularText3)) {
      mNuevoSmsTextFieldCelular.setError("Este campo es obligatorio");
      focusView = mNuevoSmsTextFieldCelular;
      cancel = true;
    } else if (!("cu".equalsIgnoreCase(countryCode))) {
      focusView = mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ? mNuevoSmsTextFieldCelular : mNuevoSmsTextFieldTextoChat;
      ((EditText) focusView).setError("Desde esta aplicación sólo se pueden enviar mensajes a Cuba");
      cancel = true;
    } else if (((mNuevoSmsTextFieldCelularText3.length() != 11) || (mNuevoSmsTextFieldCelularText3.indexOf("+535") == -1))) {
      mNuevoSmsTextFieldCelular.setError("El formato del celular no es correcto. Debe comenzar por +535 y tener 11 dígitos");
      focusView = mNuevoSmsTextFieldCelular;
      cancel = true;
    } else if (TextUtils.isEmpty(mNuevoSmsTextFieldTextoText)) {
      mNuevoSmsTextFieldTexto.setError("Este campo es obligatorio");
      focusView = mNuevoSmsTextFieldTexto;
      cancel = true;
    }
    if (cancel) {
      // There was an error; don't attempt and focus on the form field with an error.
      focusView.requestFocus();
    } else {
			// The recipient number sent is the same string that passed the length and prefix
			// checks.
			send_message(mNuevoSmsTextFieldNombreText, mNuevoSmsTextFieldCelularText3, mNuevoSmsTextFieldTextoText);
    }
	}

	/**
	 * Uploads a voice or image file as multipart/form-data to client_new_sms.php. The body holds
	 * the file part, a text part with the same field name carrying the file name, then the
	 * getParams fields. The file is deleted when the server returns an error.
	 */
	private void send_message(String mNuevoSmsTextFieldNombreText, final String mNuevoSmsTextFieldCelularText3, File audioOrImageFile, int type) {
		final boolean voice = type == Mensaje.TYPE_AUDIO;
		Log.d(Constants.LOG_TAG, "Sending to " + mNuevoSmsTextFieldNombreText + " (" + mNuevoSmsTextFieldCelularText3 + "): " + audioOrImageFile.getAbsolutePath() +
				" (" + audioOrImageFile.length() + ")");
		prepareToSend("Enviando datos...");

		// The boundary is made unique with the current time in milliseconds. getBodyContentType
		// must announce the same value the builder writes between parts.
		final String BOUNDARY = "recargadobleacuba-" + System.currentTimeMillis();
		final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setBoundary(BOUNDARY);

		String url = Constants.kRDC_S + "client_new_sms.php";
		StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Response: " + response);
				try {
					Map<String, String> map = new GsonBuilder()
							.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
							.create()
							.fromJson(response, new TypeToken<HashMap<String, String>>() {
							}.getType());
					if (map.get("error") != null) {
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle("Error")
								.setMessage(map.get("error"))
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
						audioOrImageFile.delete();
					} else {
						// Rename file
						if (map.get("last_id") != null) {
							// When the reply has last_id, the uploaded file is copied to the local
							// path of the new message id, so the sent attachment already shows as
							// stored and needs no download. The temporary source is deleted once
							// the copy ends, whether or not the copy succeeded.
							Mensaje mensaje = new Mensaje();
							mensaje.setId(new Long(map.get("last_id")));
							File srcFile = audioOrImageFile;
							File destFile = null;
							if (voice) {
								destFile = ClientUtils.getAudioFullFileName(mensaje);
							} else {
								destFile = ClientUtils.getImageFullFileName(mensaje);
							}
							FileInputStream in = null;
							FileOutputStream out = null;
							try {
								in = new FileInputStream(srcFile);
								out = new FileOutputStream(destFile);
								byte buf[] = new byte[1024];
								int len;
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
								Log.d(Constants.LOG_TAG, "New file at " + destFile.getAbsolutePath() + " from " + srcFile.getAbsolutePath());
							} catch (Exception e) {
								Log.e(Constants.LOG_TAG, "Error", e);
							} finally {
								if (in != null) {
									in.close();
								}
								if (out != null) {
									out.close();
								}
								srcFile.delete();
							}
						}

						HashMap<String,Object> params = new HashMap<String, Object>(){
							{
								put("Action", "Sent");
								put("Type", voice ? "Audio" : "Image");
							}
						};
						analytics_event("SMS", params);

						mismensajes_back_and_reload();
					}
				} catch (Exception e) {
					Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
					new AlertDialog.Builder(MisMensajesActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Error: " + error);
				new AlertDialog.Builder(MisMensajesActivity.this)
						.setTitle("Error")
						.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
						.setNeutralButton("Aceptar", null)
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
			}
		}) {
			@Override
			public String getBodyContentType() {
				return "multipart/form-data; boundary=" + BOUNDARY;
			}

			// The timestamp is taken once and used both in its own header and in the Cookie, so
			// the two values match. A Referer is added as well.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				String timestamp = "" + System.currentTimeMillis();
				Map<String, String> headers = ClientUtils.clientHeaders();
				headers.put(Constants.kHEADER_TIMESTAMP, timestamp);
				headers.put("Referer", "https://www.sms-service.example");
				headers.put("Cookie", "cookieaccept=yes; " + Constants.kRDC_CK + "=" + timestamp);
				Log.d(Constants.LOG_TAG, "Header: " + headers);
				return headers;
			}

			// Volley sends the bytes returned here instead of form-encoding getParams, so the
			// params are copied into the multipart body by hand.
			@Override
			public byte[] getBody() throws AuthFailureError {
				String fileName = audioOrImageFile.getName();
				FileBody file = new FileBody(audioOrImageFile);
				if (voice) {
					builder.addPart("sms_audio_file", file);
					builder.addTextBody("sms_audio_file", fileName);
				} else {
					builder.addPart("sms_image_file", file);
					builder.addTextBody("sms_image_file", fileName);
				}
				// Each text field is added after the file parts in the iteration order of a
				// HashMap.
				Map<String, String> params = getParams();
				if (params != null && params.size() > 0) {
					Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, String> entry = iterator.next();
						builder.addTextBody(entry.getKey(), entry.getValue());
					}
				}

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					builder.build().writeTo(bos);
				} catch (IOException e) {
					// A write failure is logged and whatever bytes were written so far are sent.
					Log.e(Constants.LOG_TAG, e.getMessage(), e);
				}
				return bos.toByteArray();
			}

			// country is always cu. latitude and longitude are added only when mMyLocation is
			// known; otherwise the fields are left out.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("name", mNuevoSmsTextFieldNombreText);
				params.put("mobile", mNuevoSmsTextFieldCelularText3);
				if (voice) {
					params.put("sms_audio", "1");
				} else {
					params.put("sms_image", "1");
				}
				params.put("country", "cu");
				params.put("carrier_country", ClientUtils.carrierCountry());
				params.put("carrier_prefix", ClientUtils.carrierPrefix());
				if (mMyLocation != null) {
					params.put("latitude", "" + mMyLocation.getLatitude());
					params.put("longitude", "" + mMyLocation.getLongitude());
				}
				return params;
			}
		};

		localPost.setTag(getClass().getName());
		localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		getRequestQueue().add(localPost);
	}

	/**
	 * Sends a text SMS as a form POST with the same fields as the file upload plus sms_text.
	 * Success logs an analytics event and closes the panel with a reload.
	 */
	private void send_message(String mNuevoSmsTextFieldNombreText, final String mNuevoSmsTextFieldCelularText3, String mNuevoSmsTextFieldTextoText) {
		Log.d(Constants.LOG_TAG, "Sending to " + mNuevoSmsTextFieldNombreText + " (" + mNuevoSmsTextFieldCelularText3 + "): " + mNuevoSmsTextFieldTextoText);
		prepareToSend("Enviado datos...");

		String url = Constants.kRDC_S + "client_new_sms.php";
		StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Response: " + response);
				try {
					Map<String,String> map = new GsonBuilder()
							.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
							.create()
							.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
					if (map.get("error") != null) {
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle("Error")
								.setMessage(map.get("error"))
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
					} else {
						HashMap<String,Object> params = new HashMap<String, Object>(){
							{
								put("Action", "Sent");
								put("Type", "Text");
							}
						};
						analytics_event("SMS", params);

						mismensajes_back_and_reload();
					}
				} catch (Exception e) {
					Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
					new AlertDialog.Builder(MisMensajesActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				receivedOk();
				Log.d(Constants.LOG_TAG, "Error: " + error);
				new AlertDialog.Builder(MisMensajesActivity.this)
						.setTitle("Error")
						.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
						.setNeutralButton("Aceptar", null)
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = ClientUtils.clientHeaders();
				Log.d(Constants.LOG_TAG, "Header: " + headers);
				return headers;
			}
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("name", mNuevoSmsTextFieldNombreText);
				params.put("mobile", mNuevoSmsTextFieldCelularText3);
				params.put("sms_text", mNuevoSmsTextFieldTextoText);
				params.put("country", "cu");
				params.put("carrier_country", ClientUtils.carrierCountry());
				params.put("carrier_prefix", ClientUtils.carrierPrefix());
				if (mMyLocation != null) {
					params.put("latitude", "" + mMyLocation.getLatitude());
					params.put("longitude", "" + mMyLocation.getLongitude());
				}
				return params;
			}
		};
		localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		localPost.setTag(getClass().getName());
		getRequestQueue().add(localPost);
	}

	private void mismensajes_massaldo() {
		Log.d(Constants.LOG_TAG, "State: " + mStatus.get("state"));
		// The header button's action depends on the state value. Any state other than "0" or "1"
		// does nothing, and filterData disables the button in that case anyway.
		if ("0".equals(mStatus.get("state"))) {
			// Activate phone
			mismensajes_massaldo_activar();
		} else if ("1".equals(mStatus.get("state"))) {
			// Get balance
			mismensajes_massaldo_conseguir();
		}
	}

	private void mismensajes_massaldo_activar() {
		ajustes();
	}

	/**
	 * Fills the balance panel from the reward counts in mStatus. A missing key appears as the text
	 * null, because string concatenation renders a null reference that way.
	 */
	private void mismensajes_massaldo_conseguir() {
  	if (mPlaybackThread != null) {
  		mPlaybackThread.stopPlayback();
  	}
		mConsigueSaldoTexto.setText("Para poder enviar SMS necesitas tener saldo de SMS. Puedes conseguirlo de alguna de las siguientes formas:\n\nHAZ UNA RECARGA\n\nCon cada recarga que hagas te regalamos " + mStatus.get("re") + " SMS (sin límite de recargas)." + "\n\nCOMPARTE EN FACEBOOK\n\nObtienes " + mStatus.get("fb") + " SMS si compartes esta aplicación en facebook (máximo " + mStatus.get("fb_max") + " publicación(es) en tu muro)." + "\n\nCOMPARTE EN WHATSAPP\n\nObtienes " + mStatus.get("wu") + " SMS por cada contacto con el que compartas esta app (máximo " + mStatus.get("wu_max") + " al día)." + "\n\nMIRA UN VIDEO\n\nObtienes " + mStatus.get("ad") + " SMS por cada video que veas de uno de nuestros patrocinadores (máximo " + mStatus.get("ad_max") + " al día).");
		ViewUtils.fadeIn(mButtonBack, 250);
		scrollTop(mConsigueSaldoView);
		mConsigueSaldoView.bringToFront();
		mButtonNewSms.setVisibility(View.INVISIBLE);
		Animation animation = AnimationUtils.loadAnimation(MisMensajesActivity.this, R.anim.slide_in_left);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				mConsigueSaldoView.setVisibility(View.VISIBLE);
			}

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		mConsigueSaldoView.startAnimation(animation);
	}

	/**
	 * Runs the same recipient checks as mismensajes_send, without the text check, before opening
	 * the voice recorder or the image picker. The chosen file comes back through onActivityResult
	 * under VOICE_RESULT or IMAGE_RESULT.
	 */
	private void mismensajes_voice_or_image(boolean voice) {
		// Check current like
		if (((RecargaNautaApp) getApplication()).getLikeRequired()) {
			new AlertDialog.Builder(MisMensajesActivity.this)
					.setTitle("Atención")
					.setMessage("Para continuar enviando SMS es necesario que te guste esta app. Puedes darle a ME GUSTA en el botón que encontrarás en la pestaña de AJUSTES.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
			return;
		}
		hideKeyboard();
		mNuevoSmsTextFieldNombre.setError(null);
		mNuevoSmsTextFieldCelular.setError(null);
		mNuevoSmsTextFieldTexto.setError(null);
		mNuevoSmsTextFieldTextoChat.setError(null);

		// Validate name & number
		String mNuevoSmsTextFieldNombreText;
		final String mNuevoSmsTextFieldCelularText2 = ((TextView) mTableHeaderChat.findViewById(R.id.number)).getText().toString();
		boolean cancel = false;
		View focusView = null;

		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber phoneUtil = null;
		String countryCode = null;
		String mNuevoSmsTextFieldCelularText = mNuevoSmsTextFieldCelularText2;
		try {
			phoneUtil = util.parse(mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ?
					mNuevoSmsTextFieldCelular.getText().toString() : mNuevoSmsTextFieldCelularText2, "");
			if (util.isValidNumber(phoneUtil)) {
				PhoneNumberUtil.PhoneNumberType type = util.getNumberType(phoneUtil);
				if (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
					countryCode = util.getRegionCodeForCountryCode(phoneUtil.getCountryCode());
					mNuevoSmsTextFieldCelularText = util.format(phoneUtil, PhoneNumberUtil.PhoneNumberFormat.E164);
				}
			}
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
		}

		mNuevoSmsTextFieldNombreText = mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ?
				mNuevoSmsTextFieldNombre.getText().toString() : ((TextView) mTableHeaderChat.findViewById(R.id.name)).getText().toString();
		String mNuevoSmsTextFieldCelularText3 = mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ?
				mNuevoSmsTextFieldCelular.getText().toString() : mNuevoSmsTextFieldCelularText;

		Log.d(Constants.LOG_TAG, "Region is " + countryCode + " for " + mNuevoSmsTextFieldCelularText);

		if (TextUtils.isEmpty(mNuevoSmsTextFieldNombreText)) {
			mNuevoSmsTextFieldNombre.setError("Este campo es obligatorio");
			focusView = mNuevoSmsTextFieldNombre;
			cancel = true;
		} else if (TextUtils.isEmpty(mNuevoSmsTextFieldCelularText3)) {
			mNuevoSmsTextFieldCelular.setError("Este campo es obligatorio");
			focusView = mNuevoSmsTextFieldCelular;
			cancel = true;
		} else if (!("cu".equalsIgnoreCase(countryCode))) {
			focusView = mTipoSelected == 0 || mNuevoSmsView.getVisibility() == View.VISIBLE ? mNuevoSmsTextFieldCelular : mNuevoSmsTextFieldTextoChat;
			((EditText) focusView).setError("Desde esta aplicación sólo se pueden enviar mensajes a Cuba");
			cancel = true;
		} else if (((mNuevoSmsTextFieldCelularText3.length() != 11) || (mNuevoSmsTextFieldCelularText3.indexOf("+535") == -1))) {
			mNuevoSmsTextFieldCelular.setError("El formato del celular no es correcto. Debe comenzar por +535 y tener 11 dígitos");
			focusView = mNuevoSmsTextFieldCelular;
			cancel = true;
		}
		if (cancel) {
			// There was an error; don't attempt and focus on the form field with an error.
			focusView.requestFocus();
		} else {
			if (voice) {
				startActivityForResult(new Intent(MisMensajesActivity.this, VoiceMessageActivity.class), VOICE_RESULT);
				overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
			} else {
				startActivityForResult(new Intent(MisMensajesActivity.this, ImageMessageActivity.class), IMAGE_RESULT);
				overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
			}
		}
	}

	/**
	 * Opens the system contact picker. The chosen contact's URI is handled under
	 * CONTACT_PICKER_RESULT.
	 */
	private void mismensajes_contact() {
		startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CONTACT_PICKER_RESULT);
	}

	/**
	 * Flattens one JSON object into string values. For {"saldo":5,"list":[...],"x":{"a":1}} it
	 * gives saldo to "5", skips list, and gives x to "{a=1}", the toString of the nested map.
	 */
	private static Map<String, String> toMap(JSONObject object) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);
			// Arrays are skipped; nested objects are stored as their string form
			if (!(value instanceof JSONArray)) {
				if (value instanceof JSONObject) {
					value = toMap((JSONObject)value);
				}
				// A JSON null is stored as the string null, not as a missing key.
				map.put(key, "" + value);
			}
		}
		return map;
	}

	/**
	 * Fetches the SMS list and account state from client_missms.php with an empty form body.
	 * showLoading is false for pull-to-refresh, which has its own spinner.
	 */
	private void loadData(Boolean showLoading) {
		if (showLoading) {
			prepareToSend("Cargando...");
		}

		String url = Constants.kRDC_S + "client_missms.php";
		StringRequest localPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				receivedOk();
				((SwipeRefreshLayout) findViewById(R.id.pull2refresh)).setRefreshing(false);
				Log.d(Constants.LOG_TAG, "Response: " + response);
				try {
					// Parse JSON
					JSONObject json = new JSONObject(response);
					// mStatus is replaced before the error check, so even an error reply updates
					// the state and balance that filterData shows.
					mStatus.clear();
					mStatus.putAll(toMap(json));
					Log.d(Constants.LOG_TAG, "Status: " + mStatus);
					if (json.has("error")) {
						new AlertDialog.Builder(MisMensajesActivity.this)
								.setTitle("Error")
								.setMessage(json.getString("error"))
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
					} else {
						if (json.has("msg")) {
							new AlertDialog.Builder(MisMensajesActivity.this)
									.setTitle("Atención")
									.setMessage(json.getString("msg"))
									.setNeutralButton("Aceptar", null)
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
						}

						if (json.has("list")) {
							RecargaNautaApp config = (RecargaNautaApp) getApplication();
							JSONArray data = json.getJSONArray("list");
							// Parse JSON
							Gson gson = new GsonBuilder()
									.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
									.create();
							mMensajes = gson.fromJson(data.toString(), new TypeToken<List<Mensaje>>() {
							}.getType());
							for (Mensaje mensaje : mMensajes) {
								Log.d(Constants.LOG_TAG, "Comparing my mobile " + config.getMyMobile() + " with from " + mensaje.getMobile_from());
								Boolean myself = Boolean.FALSE || (mensaje.getMobile() != null && !mensaje.getMobile().equals(config.getMyMobile()));
								Boolean myself2 = false || (mensaje.getMobile_from() != null && mensaje.getMobile_from().equals(config.getMyMobile()));
								myself = myself || myself2;
								if (myself) {
									mensaje.setSender(Mensaje.MessageSender.MessageSenderMyself);
								} else {
									mensaje.setSender(Mensaje.MessageSender.MessageSenderSomeone);
								}
								// Only result "1" counts as received. Anything else, including a
								// missing result, is shown with the failed marker.
								mensaje.setStatus("1".equals(mensaje.getResult()) ? Mensaje.MessageStatus.MessageStatusReceived : Mensaje.MessageStatus.MessageStatusFailed);

								mensaje.setChatId(mensaje.getMobile());
							}
						} else {
							mMensajes = new ArrayList<Mensaje>();
						}
						Log.d(Constants.LOG_TAG, "Mensajes: " + mMensajes);
						// Conversations are rebuilt from scratch. The key is the mobile for own
						// messages and mobile_from for incoming ones. mChatIds keeps first-seen
						// keys in server order, and each group keeps its messages in server order.
						// A null key forms a group of its own.
						mChatIds.clear();
						mChats.clear();
						for (Mensaje mensaje : mMensajes) {
							String mobile;
							if (mensaje.getSender() == Mensaje.MessageSender.MessageSenderMyself) {
								mobile = mensaje.getMobile();
							} else {
								mobile = mensaje.getMobile_from();
							}
							if (!mChatIds.contains(mobile)) {
								mChatIds.add(mobile);
								mChats.put(mobile, new ArrayList<Mensaje>());
							}
							mChats.get(mobile).add(mensaje);
						}
						Log.d(Constants.LOG_TAG, "Chats: " + mChatIds.size());
					}
					// filterData also runs after an error reply, in which case the lists from the
					// previous load are still in place.
					filterData();
				} catch (Exception e) {
					// A reply that is not JSON, a bad list entry, or a saldo that filterData
					// cannot parse ends here with the generic error dialog.
					Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
					new AlertDialog.Builder(MisMensajesActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender su petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				receivedOk();
				((SwipeRefreshLayout) findViewById(R.id.pull2refresh)).setRefreshing(false);
				Log.d(Constants.LOG_TAG, "Error: " + error);
				new AlertDialog.Builder(MisMensajesActivity.this)
						.setTitle("Error")
						.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
						.setNeutralButton("Aceptar", null)
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = ClientUtils.clientHeaders();
				Log.d(Constants.LOG_TAG, "Header: " + headers);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};

		localPost.setTag(getClass().getName());
		localPost.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		getRequestQueue().add(localPost);
	}

	private void filterData() {
		// Applies mStatus and mMensajes to the screen. It stores the balance in the application
		// object, sets the header text and button by state, shows the empty-state message when
		// there are no messages, and notifies the main adapter. A missing saldo becomes the string
		// null, which parseInt rejects.
		Log.d(Constants.LOG_TAG, "Total number of messages: " + mMensajes.size());
		((RecargaNautaApp) getApplication()).setMySMS(Integer.parseInt("" + mStatus.get("saldo")));

		mSaldoLabel.setText("Dispones de: " + mStatus.get("saldo") + " SMS");

		mTableHeader.setVisibility(View.VISIBLE);
		if ("0".equals(mStatus.get("state"))) {
			new AlertDialog.Builder(MisMensajesActivity.this)
					.setTitle("Atención")
					.setMessage("Necesitas activar este celular para acceder a la funcionalidad de envío de SMS.\n\nActiva tu celular desde la pantalla de AJUSTES.")
					.setNeutralButton("Aceptar", null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();

			mSaldoButton.setText("Activa tu celular, toca aquí");
			mSaldoButton.setEnabled(true);
			// State "0" empties the message list, so the empty-state text below asks for
			// activation.
			mMensajes.clear();
			mButtonNewSms.setVisibility(View.INVISIBLE);
		} else if ("1".equals(mStatus.get("state"))) {
			mSaldoButton.setText("Consigue + SMS, toca AQUÍ");
			mSaldoButton.setEnabled(true);
			// The new-SMS button reappears only when no overlay panel is open, so a reload behind
			// the compose or balance panel leaves it hidden.
			if (mTableViewChatContainer.getVisibility() != View.VISIBLE && mNuevoSmsView.getVisibility() != View.VISIBLE && mConsigueSaldoView.getVisibility() != View.VISIBLE) {
				mButtonNewSms.setVisibility(View.VISIBLE);
			}
			mConsigueSaldoTexto.setText("Para poder enviar SMS necesitas tener saldo de SMS. Puedes conseguirlo de alguna de las siguientes formas:\n\nHAZ UNA RECARGA\n\nCon cada recarga que hagas te regalamos " + mStatus.get("re") + " SMS (sin límite de recargas)." + "\n\nCOMPARTE EN FACEBOOK\n\nObtienes " + mStatus.get("fb") + " SMS si compartes esta aplicación en facebook (máximo " + mStatus.get("fb_max") + " publicación(es) en tu muro)." + "\n\nCOMPARTE EN WHATSAPP\n\nObtienes " + mStatus.get("wu") + " SMS por cada contacto con el que compartas esta app (máximo " + mStatus.get("wu_max") + " al día)." + "\n\nMIRA UN VIDEO\n\nObtienes " + mStatus.get("ad") + " SMS por cada video que veas de uno de nuestros patrocinadores (máximo " + mStatus.get("ad_max") + " al día).");
		} else {
			mSaldoButton.setText("El servicio no está activo");
			mSaldoButton.setEnabled(false);
			mButtonNewSms.setVisibility(View.INVISIBLE);
		}

		// The empty state depends only on mMensajes, even in conversation mode, where an empty
		// list also means no conversations.
		if (mMensajes.size() == 0) {
      if ("0".equals(mStatus.get("state"))) {
        mTableViewEmptyMessage.setText("Activa este celular para\n poder enviar SMS.");
      } else if ("1".equals(mStatus.get("state"))) {
        mTableViewEmptyMessage.setText("No enviaste sms.\nDesliza hacia abajo para actualizar.");
      } else {
        mTableViewEmptyMessage.setText("El servicio de envío\nde SMS no está\nactivo.");
      }
			mTableViewEmpty.setVisibility(View.VISIBLE);
			mTableView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		} else {
			mTableViewEmpty.setVisibility(View.INVISIBLE);
			mTableView.setBackgroundColor(getResources().getColor(android.R.color.white));
		}
		mTableAdapter.notifyDataSetChanged();
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest integer. At density
	 * 2.0, 150dp gives 300.5 and then 300; at density 1.5 it gives 225.
	 */
	private int dp2px(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int)(dp * scale + 0.5f);
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.txtMessage = (TextView) v.findViewById(R.id.chat_item_txtMessage);
		holder.contentWithStatus = (LinearLayout) v.findViewById(R.id.chat_item_content_with_status);
		holder.content = (LinearLayout) v.findViewById(R.id.chat_item_content);
		holder.contentWithBG = (LinearLayout) v.findViewById(R.id.chat_item_contentWithBackground);
		holder.dayInfo = (TextView) v.findViewById(R.id.chat_item_day_info);
		holder.dateInfo = (TextView) v.findViewById(R.id.chat_item_date_info);
		holder.dateContainer = v.findViewById(R.id.chat_item_date_container);
		holder.statusImage = (ImageView) v.findViewById(R.id.chat_item_status_image);
		holder.statusFailed = (ImageView) v.findViewById(R.id.chat_item_status_failed);
		holder.name = (TextView) v.findViewById(R.id.chat_item_name);
		holder.chatItemAudio = (LinearLayout) v.findViewById(R.id.chat_item_voice);
		holder.chatPlayOrDownload = (ImageButton) v.findViewById(R.id.chat_play_or_download);
		holder.chatProgress = (SeekBar) v.findViewById(R.id.chat_progress);
		// The seek bar only shows progress: consuming every touch stops the user from dragging it.
		holder.chatProgress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		holder.chatFileReady = (ImageView) v.findViewById(R.id.chat_file_ready);
		holder.chatItemImage = (LinearLayout) v.findViewById(R.id.chat_item_image);
		holder.chatImageDownload = (ImageButton) v.findViewById(R.id.chat_image_download);
		holder.chatImage = (ImageView) v.findViewById(R.id.chat_image);
		return holder;
	}

	private ViewHolderChat createViewHolderChat(View v) {
		ViewHolderChat holder = new ViewHolderChat();
		holder.audio = (ImageView) v.findViewById(R.id.audio);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.text = (TextView) v.findViewById(R.id.text);
		holder.dateInfo = (TextView) v.findViewById(R.id.date);
		holder.name = (TextView) v.findViewById(R.id.name);
		holder.initials = (TextView) v.findViewById(R.id.initials);
		holder.number = (TextView) v.findViewById(R.id.number);
		return holder;
	}

	/**
	 * Views of one message row, cached as the row's tag. mensaje is the message last bound to it,
	 * which the download task checks before touching the row.
	 */
	private static class ViewHolder {
		LinearLayout content;
		LinearLayout contentWithBG;
		LinearLayout contentWithStatus;
		TextView txtMessage;
		TextView dayInfo;
		TextView dateInfo;
		View dateContainer;
		ImageView statusImage;
		ImageView statusFailed;
		TextView name;
		LinearLayout chatItemAudio;
		ImageButton chatPlayOrDownload;
		SeekBar chatProgress;
		ImageView chatFileReady;
		LinearLayout chatItemImage;
		ImageButton chatImageDownload;
		ImageView chatImage;
		Mensaje mensaje;
	}

	/**
	 * Views of one conversation row. name, initials and number are also read back when the row is
	 * tapped, to fill the conversation header.
	 */
	private static class ViewHolderChat {
		public ImageView audio;
		public ImageView image;
		public TextView text;
		public TextView dateInfo;
		public TextView name;
		public TextView initials;
		public TextView number;
	}
}
