/*
 * Shows the user's promotions in a list and reloads them from the server each time the fragment
 * resumes. onCreateView binds the views and installs PromoAdapter. onResume empties mPromos and
 * calls loadPromos, whose GET response is parsed into mPromos, sorted, given a local free-recharge
 * entry at the front, and then passed to setupLocalNotifications and setupInitialPromo.
 * PromoAdapter and its holder read the shared mPromos field directly, so the rows change only when
 * that list is replaced and notifyDataSetChanged follows. Tapping a row either says the promo has
 * finished or swaps the host activity to a detail or credits fragment.
 */
package com.synerio.recargasnauta.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.activities.GameActivity;
import com.synerio.recargasnauta.activities.GamePortraitActivity;
import com.synerio.recargasnauta.activities.Promociones2Activity;
import com.synerio.recargasnauta.activities.RankingActivity;
import com.synerio.recargasnauta.model.Promocion;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.GsonServerDateAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class PromosFragment extends BaseFragment {

	@Bind(R.id.table_view)
	RecyclerView mTableView;
	@Bind(R.id.table_view_empty)
	RelativeLayout mEmptyView;

	/**
	 * Backing list for PromoAdapter. It is replaced as a whole rather than edited in place, and
	 * the adapter reads this field on every call, so it sees whichever list is current.
	 */
	protected List<Promocion> mPromos = new ArrayList<>();

	public static PromosFragment newInstance() {
		PromosFragment fragment = new PromosFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(Constants.LOG_TAG, getClass().getName() + ".onCreate");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(Constants.LOG_TAG, getClass().getName() + ".onResume");

		// onResume runs after onCreateView, so mTableView already has its adapter here. Swapping
		// in an empty list and notifying clears the old rows; loadPromos refills the list when the
		// response arrives.
		mPromos = new ArrayList<Promocion>();
		mTableView.getAdapter().notifyDataSetChanged();
		loadPromos();
	}


	private void loadPromos() {
		// prepareToSend is called on the host before the request is queued, and both the success
		// and the error listener call receivedOk, so each load is paired with one receivedOk call.
		getTabbarActivity().prepareToSend("Cargando...");
		String rdcURL = Constants.kRDC_S + "client_mispromociones.php";

		StringRequest myReq = new StringRequest(Request.Method.GET, rdcURL,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String rawData) {
						getTabbarActivity().receivedOk();

						Log.d(Constants.LOG_TAG, "Response: " + rawData);
						try {
							// Check error
							if (rawData.indexOf("\"error\"") != -1) {
								// Any body containing the quoted key error is parsed as a JSON
								// object and its error text is shown in a dialog. If the body is
								// not such an object, JSONObject throws and the catch below only
								// logs it.
								JSONObject dataJson = new JSONObject(rawData);
								AlertDialog.Builder diag = new AlertDialog.Builder(getTabbarActivity())
										.setTitle("Error")
										.setMessage(dataJson.getString("error"))
										.setNeutralButton("Aceptar", null)
										.setIcon(
												android.R.drawable.ic_dialog_info);
								diag.show();
							} else {

								// Dates in the list are read through GsonServerDateAdapter. A body
								// that does not parse as a list throws before mPromos is assigned,
								// so the adapter is never notified.
								Gson gson = new GsonBuilder()
										.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
										.create();

								mPromos = gson.fromJson(rawData,
										new TypeToken<List<Promocion>>() {
											// Empty
										}.getType());

								Log.d(Constants.LOG_TAG, "Promos: " + mPromos);

								// I add the recarga gratis as first promo
								Calendar cal = Calendar.getInstance();
								// The free-recharge entry gets start and end both set to 30 days
								// from now. onBindViewHolder therefore shows it as not yet started
								// with equal days, and setupLocalNotifications finds zero hours
								// between its dates.
								cal.setTime(new Date());
								cal.add(Calendar.DATE, 30);
								Promocion recargaGratis = new Promocion();
								recargaGratis
										.setId(getString(R.string.recarga_gratis_id));
								recargaGratis
										.setTitle(getString(R.string.recarga_gratis));
								recargaGratis
										.setCode(getString(R.string.recarga_gratis_code));
								recargaGratis
										.setStart_date(cal.getTime());
								recargaGratis.setEnd_date(cal.getTime());

								// Sort
								Collections.sort(mPromos,
										new Comparator<Promocion>() {
											@Override
											public int compare(
													Promocion lhs,
													Promocion rhs) {
												// Sorts by end date descending: a promo ending on
												// day 20 comes before one ending on day 10. The sort
												// runs before the free entry is inserted at index 0,
												// so that entry stays first whatever its date.
												return rhs.getEnd_date()
														.compareTo(
																lhs.getEnd_date());
											}
										});

								// Add recarga gratis
								mPromos.add(0, recargaGratis);

								// Refresh data!
								mTableView.getAdapter().notifyDataSetChanged();
								mEmptyView
										.setVisibility((mPromos.size() == 0) ? View.VISIBLE
												: View.GONE);

								// Finally, setup notifications for promos
								setupLocalNotifications();

								// Setup if we have to go to a specific promo
								setupInitialPromo();
							}
						} catch (Exception e) {
							// Any failure in parsing, sorting or the two setup calls is only
							// logged. The loading state was already ended at the top of
							// onResponse.
							Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network failure the loading state ends and the error is logged. The
						// list stays as the empty one set in onResume.
						getTabbarActivity().receivedOk();
						Log.d(Constants.LOG_TAG, "Error: " + error);
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Every request carries ClientUtils.clientHeaders(), built afresh each time Volley
				// asks for the headers.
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
		// The tag is the fragment's class name, so requests from this screen can be grouped by tag
		// in the queue.
		myReq.setTag(getClass().getName());
		myReq.setRetryPolicy(new DefaultRetryPolicy(0,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		getTabbarActivity().getRequestQueue().add(myReq);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		Log.d(Constants.LOG_TAG, getClass().getName() + ".onCreateView");

		// The layout is inflated without a parent. ButterKnife then fills mTableView and
		// mEmptyView, and both ids must exist in fragment_promos or binding fails.
		View view = inflater.inflate(R.layout.fragment_promos, null);
		ButterKnife.bind(this, view);

		mEmptyView.setVisibility(View.GONE);
		mTableView.setLayoutManager(new LinearLayoutManager(getTabbarActivity()));
		// The adapter holds no list of its own; it reads mPromos from this fragment. The host is
		// cast to Promociones2Activity just below, so this fragment works only inside that
		// activity.
		mTableView.setAdapter(new PromoAdapter());

		((Promociones2Activity)getTabbarActivity()).navigateUp(false);

		return view;
	}

	public class PromoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * The only view type: getItemViewType returns it for every position, and
		 * onCreateViewHolder throws for any other value.
		 */
		public static final int ITEM = 1;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == ITEM) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.promo_list_item_horizontal, parent, false);
				return new ViewHolderProduct(view);
			}
			throw new RuntimeException("Could not inflate layout");
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Log.i(Constants.LOG_TAG, "onBindViewHolder, viewType: " + position);
			final ViewHolderProduct holderProduct = (ViewHolderProduct) holder;

			// For a position past the end of mPromos, the holder's item is set to null and its
			// views are left as they were.
			if (position < mPromos.size()) {
				holderProduct.mItem = mPromos.get(position);

				// Widens the promo to whole local days. The start becomes 00:00:00 of its start
				// date and the end becomes 23:59:59 of its end date. Milliseconds are left as they
				// came.
				Calendar entireDayStart = Calendar.getInstance();
				entireDayStart.setTime(holderProduct.mItem.getStart_date());
				entireDayStart.set(Calendar.HOUR_OF_DAY, 0);
				entireDayStart.set(Calendar.MINUTE, 0);
				entireDayStart.set(Calendar.SECOND, 0);

				Calendar entireDayEnd = Calendar.getInstance();
				entireDayEnd.setTime(holderProduct.mItem.getEnd_date());
				entireDayEnd.set(Calendar.HOUR_OF_DAY, 23);
				entireDayEnd.set(Calendar.MINUTE, 59);
				entireDayEnd.set(Calendar.SECOND, 59);

				// Reset veil
				holderProduct.mVeiled.setVisibility(View.GONE);
				Calendar now = Calendar.getInstance();
				Log.d(Constants.LOG_TAG, "Comparing " + now.getTime() + " with " + entireDayEnd.getTime() + " for " + holderProduct.mItem.getTitle());
				
				// Three cases are checked in order. After the widened end, the promo is finished
				// and veiled. After the widened start, it is running. Otherwise it has not
				// started. Holders are reused, so the veil hidden just above has to be shown again
				// here each time a finished promo is bound.
				if (now.getTime().after(entireDayEnd.getTime())) {
					Log.d(Constants.LOG_TAG, "La promoción " + holderProduct.mItem.getTitle() + " esta FINALIZADA!");

					holderProduct.mDates.setText(getString(R.string.finalizada));
					holderProduct.mVeiled.setVisibility(View.VISIBLE);
				} else if (now.getTime().after(entireDayStart.getTime())) {
					Log.d(Constants.LOG_TAG, "La promoción " + holderProduct.mItem.getTitle() + " esta INICIADA!");
					
					// A running promo that ends today says so. Others show the end day and short
					// month name: an end on the 5th gives the finaliza text, a space, then 5/ and
					// that month's short name in the default locale.
					if (now.get(Calendar.YEAR) == entireDayEnd.get(Calendar.YEAR)
							&& now.get(Calendar.DAY_OF_YEAR) == entireDayEnd.get(Calendar.DAY_OF_YEAR)) {
						holderProduct.mDates.setText(getString(R.string.finaliza_hoy));
					} else {
						String dayMonth = entireDayEnd.get(Calendar.DAY_OF_MONTH) + "/" + entireDayEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());									
						String mssg = getString(R.string.finaliza) + " " + dayMonth;
						SpannableStringBuilder stringBuilder = new SpannableStringBuilder(mssg);
						holderProduct.mDates.setText(stringBuilder);
					}
				} else {
					// Not started yet. Start and end on the same day read as "activa".
					// Otherwise the text is a from/to range built like the one above.
					if (entireDayStart.get(Calendar.YEAR) == entireDayEnd.get(Calendar.YEAR)
							&& entireDayStart.get(Calendar.DAY_OF_YEAR) == entireDayEnd.get(Calendar.DAY_OF_YEAR)) {
						// The free-recharge entry always lands here, because its start and end
						// fall on the same day 30 days ahead.
						holderProduct.mDates.setText(getString(R.string.activa));
					} else {
						// Example: a start on the 3rd and an end on the 9th give the del string,
						// 3/ and the start month's short name, the al string, then 9/ and the end
						// month's short name.
						String dayMonthFrom = entireDayStart.get(Calendar.DAY_OF_MONTH) + "/" + entireDayStart.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());									
						String dayMonthTo = entireDayEnd.get(Calendar.DAY_OF_MONTH) + "/" + entireDayEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());								
						String mssg = getString(R.string.del) + " " + dayMonthFrom + " " + getString(R.string.al) + " " + dayMonthTo;
						SpannableStringBuilder stringBuilder = new SpannableStringBuilder(mssg);
						holderProduct.mDates.setText(stringBuilder);
					}
				}

				holderProduct.mTitle.setText(holderProduct.mItem.getTitle());
				// Logo choice, where the first match wins. A non-empty logo_android URL is loaded
				// by Glide. Next, the free-recharge code (case ignored) gets logo_gratis. Then
				// codes beginning with Cubacel get logo_cubacel, and anything else gets logo2.
				if (!TextUtils.isEmpty(holderProduct.mItem.getLogo_android())) {
					Glide.with(PromosFragment.this)
							.load(holderProduct.mItem.getLogo_android())
							.fitCenter()
							.into(holderProduct.mImage);
				} else if (holderProduct.mItem.getCode().equalsIgnoreCase(getString(R.string.recarga_gratis_code))) {
					holderProduct.mImage.setImageDrawable(ActivityCompat.getDrawable(getTabbarActivity(), R.drawable.logo_gratis));
				} else if (holderProduct.mItem.getCode().startsWith("Cubacel")) {
					holderProduct.mImage.setImageDrawable(ActivityCompat.getDrawable(getTabbarActivity(), R.drawable.logo_cubacel));
				} else {
					holderProduct.mImage.setImageDrawable(ActivityCompat.getDrawable(getTabbarActivity(), R.drawable.logo2));
				}

			} else {
				holderProduct.mItem = null;
			}
		}

		@Override
		public int getItemCount() {
			// Counts whatever list mPromos holds at call time, so it drops to zero while a reload
			// is pending.
			return mPromos.size();
		}

		@Override
		public int getItemViewType(int position) {
			Log.i(Constants.LOG_TAG, "getItemViewType position: " + position);
			return ITEM;
		}

		public class ViewHolderProduct extends RecyclerView.ViewHolder implements View.OnClickListener {

			/**
			 * Set in onBindViewHolder and read by onClick. It is null for a position past the end
			 * of the list.
			 */
			public Promocion mItem;

			@Bind(R.id.image)
			ImageView mImage;
			@Bind(R.id.name)
			TextView mTitle;
			@Bind(R.id.dates)
			TextView mDates;
			@Bind(R.id.container)
			CardView mBg;
			@Bind(R.id.veiled)
			View mVeiled;

			public ViewHolderProduct(View itemView) {
				super(itemView);
				// The fields are usable only after this bind. They are then blanked so a new row
				// shows nothing until onBindViewHolder fills it.
				ButterKnife.bind(this, itemView);
				mImage.setImageDrawable(null);
				mTitle.setText("");
				mDates.setText("");
				mVeiled.setVisibility(View.GONE);

				// Clicks are taken on the card container, not on the whole item view.
				mBg.setOnClickListener(this);
			}

			@Override
			public void onClick(@SuppressWarnings("UnusedParameters") View v) {

				Log.d(Constants.LOG_TAG, "onClick");

				// Always false here; both replaceFragment calls below receive it.
				Boolean keepInHistory = false;
				// cero1 and start feed only the log lines below; the decision uses end alone.
				Calendar cero1 = Calendar.getInstance();
				cero1.set(Calendar.HOUR_OF_DAY, 0);
				cero1.set(Calendar.MINUTE, 0);
				cero1.set(Calendar.SECOND, 0);

				Calendar start = Calendar.getInstance();
				start.setTime(mItem.getStart_date());
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);

				Calendar end = Calendar.getInstance();
				end.setTime(mItem.getEnd_date());
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);


				Log.d(Constants.LOG_TAG, "Promo " + mItem.getTitle());
				Log.d(Constants.LOG_TAG, "Promo start " + mItem.getStart_date());
				Log.d(Constants.LOG_TAG, "Start " + start.getTime());
				Log.d(Constants.LOG_TAG, "Promo end " + mItem.getEnd_date());
				Log.d(Constants.LOG_TAG, "End " + end.getTime());
				Log.d(Constants.LOG_TAG, "Now " + Calendar.getInstance().getTime());
				Log.d(Constants.LOG_TAG, "Now 0 " + cero1.getTime());

				Calendar now = Calendar.getInstance();
				Log.d(Constants.LOG_TAG, "Comparing " + now.getTime() + " with " + end.getTime() + " for " + mItem.getTitle());

				// Only the widened end matters, so a promo that has not started yet opens like a
				// running one. A finished promo whose data parses to ranking equal to 1 offers a
				// dialog leading to RankingActivity. Any other finished promo gets a plain
				// finished notice.
				if (now.getTime().after(end.getTime())) {
					if (!TextUtils.isEmpty(mItem.getData())) {
						Gson gson = new GsonBuilder()
								.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
								.create();
						// data is read as a flat JSON object with string values.
						Map<String, String> data = gson.fromJson(mItem.getData(), new TypeToken<HashMap<String, String>>() {}.getType());

						if ("1".equals(data.get("ranking"))) {
							// Show for ranking
							AlertDialog.Builder diag = new AlertDialog.Builder(
									getTabbarActivity())
									.setTitle(R.string.atencion)
									.setMessage(
											R.string.finalizada_ranking)
									.setPositiveButton(R.string.dale,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface d,
														int which) {
													// The raw data string, not the parsed map, is passed
													// on to RankingActivity under the data key.
													Intent intentRanking = new Intent(
															getTabbarActivity(),
															RankingActivity.class);
													intentRanking
															.putExtra(
																	"data",
																	mItem.getData());
													startActivity(intentRanking);
													getTabbarActivity()
															.overridePendingTransition(
																	R.anim.slide_in_up,
																	R.anim.no_anim);
												}
											})
									.setNegativeButton(R.string.luego, null)
									.setIcon(
											android.R.drawable.ic_dialog_info);
							diag.show();
						} else {
							AlertDialog.Builder diag = new AlertDialog.Builder(
									getTabbarActivity())
									.setTitle("Atención")
									.setMessage(R.string.finalizada)
									.setNeutralButton("Aceptar", null)
									.setIcon(android.R.drawable.ic_dialog_info);
							diag.show();
						}
					} else {
						AlertDialog.Builder diag = new AlertDialog.Builder(
								getTabbarActivity())
								.setTitle("Atención")
								.setMessage(R.string.finalizada)
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info);
						diag.show();
					}
				} else {
					// The free-recharge entry is recognised by its code, case ignored, and opens
					// CreditsFragment. Every other promo opens PromoDetailFragment for this item.
					if (mItem.getCode().equalsIgnoreCase(getString(R.string.recarga_gratis_code))) {
						// SHOW RECARGAS GRATIS
						((Promociones2Activity) getTabbarActivity()).replaceFragment(CreditsFragment.newInstance(), keepInHistory);
					} else {
						// SHOW PROMO
						((Promociones2Activity) getTabbarActivity()).replaceFragment(PromoDetailFragment.newInstance(mItem), keepInHistory);
					}
				}
			}
		}
	}

	/**
	 * Schedules (or cancels) the start and end local notifications of each promo.
	 */
	private void setupLocalNotifications() {

		// Runs once per promo, including the free-recharge entry at index 0. Each promo uses two
		// notification ids: its numeric id for the start and the negated id for the end.
		// Integer.parseInt therefore needs a numeric id string, or the loop throws out to
		// onResponse's catch.
		for (Promocion promo : mPromos) {
			Calendar calStart = Calendar.getInstance();
			calStart.setTime(promo.getStart_date());
			Calendar calEnd = Calendar.getInstance();
			calEnd.setTime(promo.getEnd_date());
			Calendar calStart10 = Calendar.getInstance();
			calStart10.setTimeZone(TimeZone.getDefault());

            Log.d(Constants.LOG_TAG, "Time zone for alam: " + calStart10.getTimeZone());
			calStart10.set(Calendar.YEAR, calStart.get(Calendar.YEAR));
			calStart10.set(Calendar.MONTH, calStart.get(Calendar.MONTH));
			calStart10.set(Calendar.DAY_OF_MONTH,
					calStart.get(Calendar.DAY_OF_MONTH));
			// The start alarm is 10:00:00 local time on the promo's start date. The date fields
			// come from the start date, and the time fields are set here.
			calStart10.set(Calendar.HOUR_OF_DAY, 10);
			calStart10.set(Calendar.MINUTE, 0);
			calStart10.set(Calendar.SECOND, 0);
			Calendar calEnd2 = Calendar.getInstance();
            calEnd2.setTimeZone(TimeZone.getDefault());
            
			calEnd2.set(Calendar.YEAR, calEnd.get(Calendar.YEAR));
			calEnd2.set(Calendar.MONTH, calEnd.get(Calendar.MONTH));
			calEnd2.set(Calendar.DAY_OF_MONTH, calEnd.get(Calendar.DAY_OF_MONTH));
			calEnd2.set(Calendar.HOUR_OF_DAY, 23);
			calEnd2.set(Calendar.MINUTE, 59);
			calEnd2.set(Calendar.SECOND, 59);
			// Add one second in order for alarm to start on 12:00:00 am
			calEnd2.add(Calendar.SECOND, 1);
			// Go back 14 hours, to 10:00 of the last promo day
			calEnd2.add(Calendar.HOUR_OF_DAY, -14);
			Date startDate = calStart10.getTime();
			Date endDate = calEnd2.getTime();
			Date startDate2 = calStart.getTime();
			Date endDate2 = calEnd.getTime();
			// Whole hours between the raw start and end, truncated. For example, a start at 08:00
			// and an end at 07:30 the next day give 23, so neither notification is created for
			// that promo.
			long diffHours = (endDate2.getTime() - startDate2.getTime())
					/ (60 * 60 * 1000);

			Log.d(Constants.LOG_TAG, "Alarm start date: " + startDate + " for "
					+ promo.getTitle());
			Log.d(Constants.LOG_TAG,
					"Alarm end date: " + endDate + ". Hours between dates: "
							+ diffHours);

			Date now = new Date();
			// A notification is created only if its time is still ahead and the promo spans at
			// least 24 hours; otherwise any notification under that id is cancelled. The
			// free-recharge entry has equal dates, so both of its ids are always cancelled.
			if (startDate.after(now) && diffHours >= 24) {
				ClientUtils
						.createNotification(
								Integer.parseInt(promo.getId()),
								"¡Dale!",
								"Recargas Nauta",
								"Asere, ¡qué bolá! Ya comenzó: "
										+ promo.getTitle()
										+ " ¿Te embullas?", startDate,
								promo.getLogo_android());
			} else {
				ClientUtils.cancelNotification(Integer.parseInt(promo.getId()));
                Log.d(Constants.LOG_TAG, "Skipping START local notification for " + promo.getTitle());
			}

			if (endDate.after(now) && diffHours >= 24) {
				ClientUtils.createNotification(Integer.parseInt(promo.getId())
						* (-1), "¡Dale!", "Recargas Nauta",
						"Papi, ¡esto se acaba! " + promo.getTitle()
								+ " ¿Te embullas?", endDate,
						promo.getLogo_android());
			} else {
				ClientUtils.cancelNotification(Integer.parseInt(promo.getId())
						* (-1));
                Log.d(Constants.LOG_TAG, "Skipping END local notification for " + promo.getTitle());
			}
		}
	}

	/**
	 * Opens the promo whose id was stored under "promo_id", if any, and clears that id.
	 */
	private void setupInitialPromo() {

		// Check if we have to go to a promo
		String initialPromoID = getBaseApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE).getString("promo_id", "");
		// The stored id is removed before any navigation, so it is acted on at most once, even
		// when no promo matches. This runs after the list has been sorted and given the
		// free-recharge entry, so that entry's id can match too.
		if (!TextUtils.isEmpty(initialPromoID)) {

			// Erase the promo id
			getBaseApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE).edit().remove("promo_id").apply();

			Log.d(Constants.LOG_TAG, "Found promoID=" + initialPromoID);

			// Based on the promo ID, navigate to the right promo
			for (Promocion promo : mPromos) {
				// An id matches with or without a leading minus, so both the id and -id forms
				// select the promo. Only the first match acts, since every branch returns.
				if (initialPromoID.equalsIgnoreCase(promo.getId()) || initialPromoID.equalsIgnoreCase("-" + promo.getId())) {

					// If its game, launch it!
					if (!TextUtils.isEmpty(promo.getData())) {
						Log.d(Constants.LOG_TAG, "Promo is game!");
						String dataRaw = promo.getData();

						// Go for the game
						Gson gson = new GsonBuilder()
								.registerTypeAdapter(Date.class, new GsonServerDateAdapter())
								.create();
						Map<String, String> dataData = gson.fromJson(dataRaw, new TypeToken<HashMap<String, String>>() {}.getType());
						// A promo with non-empty data is handled as a game. An orientation equal
						// to portrait picks GamePortraitActivity, and anything else, including a
						// missing key, picks GameActivity. The raw data goes along under data.
						String orientation = dataData.get("orientation");
						Intent intent;
						if ("portrait".equals(orientation)) {
							intent = new Intent(getTabbarActivity(),
									GamePortraitActivity.class);
						} else {
							intent = new Intent(getTabbarActivity(),
									GameActivity.class);
						}
						intent.putExtra("data", promo.getData());
						startActivity(intent);
                        getTabbarActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
						return;
					}

					// For a match without data, the free-recharge id (with or without a minus)
					// opens CreditsFragment, and any other id opens PromoDetailFragment. Both pass
					// false as replaceFragment's second argument.
					Log.d(Constants.LOG_TAG, "Promo is *NOT* game!");

					// Is "recarga gratis", show that
					if (initialPromoID.equalsIgnoreCase(getString(R.string.recarga_gratis_id)) || initialPromoID.equalsIgnoreCase("-" + getString(R.string.recarga_gratis_id))) {
						// Just open the page
						((Promociones2Activity) getTabbarActivity()).replaceFragment(CreditsFragment.newInstance(), false);
						return;
					}

					// Launch the promo page
					((Promociones2Activity) getTabbarActivity()).replaceFragment(PromoDetailFragment.newInstance(promo), false);
					return;
				}
			}
		} else {
			// Reached only when no id is stored. A stored id with no matching promo is removed
			// without this warning.
			Log.w(Constants.LOG_TAG, "No initial promo found!");
		}
	}

}
