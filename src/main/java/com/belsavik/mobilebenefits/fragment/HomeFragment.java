/*
 * Builds the home dashboard screen. onCreateView inflates the layout, styles the accounts, quick
 * links, tasks and charts cards, and gives each RecyclerView its adapter. Binding then fills those
 * adapters from a server-supplied Screen. bindScreen stores the screen and, once the view exists,
 * runs one setup method per section; each setup looks up list items by content key through
 * ResourceQuery and adds rows whose click handlers navigate through the hosting HomeActivity.
 * Sections without data are hidden or show a placeholder row, and quick links are added inside a
 * ScreenLoader callback because the HSA link needs the loader's settings.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.AccountAdapter;
import app.adapters.ChartsAdapter;
import app.adapters.QuickLinksAdapter;
import app.adapters.TaskAdapter;
import app.dialogs.ErrorDialogFragment;
import app.intents.FeatureFlags;
import app.screenloader.ScreenLoader;

import java.util.ArrayList;
import java.util.List;

import helpers.AccessibilityUtils;
import images.ImageLoaders;

public class HomeFragment extends ScreenBaseFragment {

	/**
	 * The charts title and card are kept as fields because setupCharts either sets the title or
	 * hides the card after onCreateView has found them.
	 */
	private TextView mChartsTitle;
	private MaterialCardView mChartsCardView;

	/**
	 * Maps the valueImageTag of a chart item's first line to its icon. A null or unlisted type,
	 * such as "BarChart", falls back to a transparent color resource, so no icon shows.
	 */
	private int getIconByChartType(String type) {
		if (type == null) return android.R.color.transparent;
		switch (type) {
			case "PercentageChart":
				return R.drawable.lmlline_percentagechart;
			case "PieChart":
				return R.drawable.lmlline_piechart;
			default:
				return android.R.color.transparent;
		}
	}

	/**
	 * Reports whether the device has at least one camera by asking CameraManager for its camera
	 * IDs. Returns false when the fragment has no Context, when the service is missing, or when
	 * listing fails; any Throwable is caught and logged, so quick-link setup cannot fail here.
	 */
	private boolean hasCameraDevice() {
		Context ctx = getContext();
		if (ctx != null) {
			CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
			if (manager != null) {
				try {
					return manager.getCameraIdList().length > 0;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	private boolean isBarcodeDetectorOperational(HomeActivity activity) {
		// Builds a detector limited to the given format mask and checks only isOperational; the
		// built detector is used for nothing else.
		BarcodeDetector.Builder detector = new BarcodeDetector.Builder(activity).setBarcodeFormats(1697);
		return detector.build().isOperational();
	}

	/**
	 * On any result other than SUCCESS this shows a toast as a side effect, so callers don't need
	 * to report the failure themselves.
	 */
	private boolean isGooglePlayServicesAvailable(HomeActivity activity) {
		int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		if (isAvailable != ConnectionResult.SUCCESS) {
			activity.showToastMessage(getString(R.string.home_playservicesnotoperational));
		}
		return isAvailable == ConnectionResult.SUCCESS;
	}

	/**
	 * Click handler for the scan-expense quick link: the list item opens only when both Play
	 * services and the barcode detector work. A detector that isn't operational gives an error
	 * dialog, missing Play services is reported by the toast, and a detached fragment does
	 * nothing.
	 */
	private void onScanExpense(ListItem listItem) {
		HomeActivity activity = (HomeActivity)getActivity();
		if(activity != null) {
			if(isGooglePlayServicesAvailable(activity)) {
				if(isBarcodeDetectorOperational(activity)) {
					activity.startListItem(listItem, BaseActivity.NavigationLevel.TopLevel);
				}
				else {
					ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
					errorDialogFragment.setMessage(null, getString(R.string.home_barcodescannernotoperational), false, false);
					activity.showDialogFragment(errorDialogFragment);
				}
			}
		}
	}

	private void setupAccounts(Screen screen) {
		List<ListItem> accounts = ResourceQuery.getListItems("Account", screen);
		if (accounts != null && !accounts.isEmpty()) {
			for (ListItem listItem : accounts) {
				Line line = listItem.lines.get(0);
				String description = listItem.lines.size() == 2 && listItem.lines.get(1) != null ?
					listItem.lines.get(1).name : "";


				// Each row's listener captures its own listItem and opens it as a top-level
				// screen.
				final View.OnClickListener l = view -> ((HomeActivity)getActivity())
					.startListItem(listItem, BaseActivity.NavigationLevel.TopLevel);

				mAccountAdapter.addItem(new AccountAdapter.AccountItem(line.name, line.value, description, l));
			}
		}
		else {
			ListItem listItem = ResourceQuery.getFirstListItem("NoAccounts", screen);
			if (listItem != null) {
				Line line = listItem.lines.get(0);
				mAccountAdapter.addItem(new AccountAdapter.AccountItem(line.name));
			}
		}
	}

	private void setupCharts(Screen screen) {
		final ScreenList screenList = ResourceQuery.getFirstList("Charts", screen);
		final boolean chartsEnabled = FeatureFlags.getInstance().isEnabled(FeatureFlags.CHARTS_ENABLED);

		if ((screenList != null && !screenList.listItems.isEmpty()) && chartsEnabled) {
			mChartsTitle.setText(screenList.title);
			for (ListItem listItem : screenList.listItems) {
				int icon = getIconByChartType(listItem.lines.size() > 0 ? listItem.lines.get(0).valueImageTag : null);
				mChartsAdapter.addItem(new ChartsAdapter.ChartItem(
					icon,
					AccessibilityUtils.getTitleLabel(listItem.screenTitle),
					listItem.lines.size() > 0 ? listItem.lines.get(0).name : null,
					listItem.lines.size() > 1 ? listItem.lines.get(1).name : null,
						 view -> {
							 // Ignores clicks that arrive after the fragment has detached.
							 if(getActivity() != null) {
								 ((HomeActivity)getActivity())
										.startListItem(listItem, BaseActivity.NavigationLevel.TopLevel);
							 }
						 }
				));
			}
		}
		else {
			// hide charts card as there is no data
			mChartsCardView.setVisibility(View.GONE);
		}
	}

	private void setupDashboardQuickLink(Screen screen) {
		// Adds a Dashboard link when the item exists. Its accessibility label combines the item
		// name with the QUICK_LINK_TEMPLATE flag string, as every quick link here does.
		final ListItem listItem = ResourceQuery.getFirstListItem("Dashboard", screen);
		if(listItem != null) {
			final String listItemName = ResourceQuery.getFirstLineName(listItem);

			int iconResId = R.drawable.quicklinks_dashboard;
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinksItem(
					iconResId,
					AccessibilityUtils.combine(listItemName, FeatureFlags.getInstance().getString(FeatureFlags.QUICK_LINK_TEMPLATE)),
					listItemName,
					v -> ((HomeActivity)getActivity()).startListItem(listItem, BaseActivity.NavigationLevel.TopLevel)));
		}
	}

	private void setupFileAClaimQuickLink(Screen screen) {
		// Content keys for the file-a-claim link. The list item found for these keys backs the
		// link, and if none is found the link is skipped.
		List<String> screenIds = new ArrayList<>();
		screenIds.add("RequestPayment");
		screenIds.add("FileClaimRequestPayment");
		screenIds.add("FileClaimRequestPaymentWithPayee");
		screenIds.add("FileClaimRequestPaymentByAccount");
		screenIds.add("FileClaimRequestPaymentByAccountWithPayee");

		ListItem listItem = ResourceQuery.getFirstListItemByContent(screenIds, screen);
		if (listItem == null) return;

		final String listItemName = ResourceQuery.getFirstLineName(listItem);

		int iconResId = R.drawable.quicklinks_fileaclaim;
		// This link routes through onListItemClicked, not startListItem like the other item links.
		mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinksItem(
				iconResId,
				AccessibilityUtils.combine(listItemName, FeatureFlags.getInstance().getString(FeatureFlags.QUICK_LINK_TEMPLATE)),
				listItemName,
				v -> ((HomeActivity)getActivity()).onListItemClicked(listItem)));
	}

	private void setupHeaderLogo() {
		ImageView image = view.findViewById(R.id.imageview_home_partnerbanner);
		// The banner load is given the application Context, not this fragment's Context.
		ImageLoaders.instance.loadPartnerBanner(MobileBenefits.getAppContext(), image);
	}

	/**
	 * Requires an "HsaInvestmentUrl" item, or no link is added. If an "InvestmentsDashboardUrl"
	 * item also exists, the link opens that item's first line value as a URI in the
	 * InvestmentsDashboard screen, titled by its name. Otherwise it opens the HsaInvestments
	 * screen with no URI.
	 */
	private void setupHsaInvestmentsQuickLink(Screen screen) {
		final ListItem hsaInvestmentListItem = ResourceQuery.getFirstListItem("HsaInvestmentUrl", screen);
		if (hsaInvestmentListItem == null) return;

		int iconResId = R.drawable.quicklinks_hsainvestments;
		final ListItem hsaInvestmentDashboardListItem = ResourceQuery.getFirstListItem("InvestmentsDashboardUrl", screen);
		if (hsaInvestmentDashboardListItem != null) {
			final String listItemValue = ResourceQuery.getFirstLineValue(hsaInvestmentDashboardListItem);
			// The URI is parsed once at setup and captured by the click handler.
			final Uri uri = Uri.parse(listItemValue);
			final String listItemName = ResourceQuery.getFirstLineName(hsaInvestmentDashboardListItem);

			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinksItem(
					iconResId,
					AccessibilityUtils.combine(listItemName, FeatureFlags.getInstance().getString(FeatureFlags.QUICK_LINK_TEMPLATE)),
					listItemName,
					view -> {
						final HomeActivity activity = (HomeActivity)getActivity();

						if(activity != null)
							activity.startScreen(uri, listItemName, ScreenType.InvestmentsDashboard, BaseActivity.NavigationLevel.TopLevel);
					}));
		} else {
			final String listItemName = ResourceQuery.getFirstLineName(hsaInvestmentListItem);

			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinksItem(
					iconResId,
					AccessibilityUtils.combine(listItemName, FeatureFlags.getInstance().getString(FeatureFlags.QUICK_LINK_TEMPLATE)),
					listItemName,
					view -> {
						// In this branch the title is read from the item again at click time.
						final HomeActivity activity = (HomeActivity)getActivity();
						if(activity != null)
							activity.startScreen(null, ResourceQuery.getFirstLineName(hsaInvestmentListItem), ScreenType.HsaInvestments, BaseActivity.NavigationLevel.TopLevel);
					}));
		}
	}

	/**
	 * The transaction URI serves only as a presence check: the link opens HsaTransactionAccounts
	 * with no URI and an empty title. Its label comes from the "IsHSATransactionAllowed" item of
	 * the stored screen field, not from a parameter.
	 */
	private void setupHsaQuicklink(final Uri hsaUri) {
		if (hsaUri == null) return;

		final ListItem hsaTransactionListItem = ResourceQuery.getFirstListItem("IsHSATransactionAllowed", screen);
		String listItemName = ResourceQuery.getFirstLineName(hsaTransactionListItem);

		int iconResId = R.drawable.quicklinks_hsa;
		mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinksItem(
				iconResId,
				AccessibilityUtils.combine(listItemName, FeatureFlags.getInstance().getString(FeatureFlags.QUICK_LINK_TEMPLATE)),
				listItemName,
				view -> ((HomeActivity)getActivity()).startScreen(null, "", ScreenType.HsaTransactionAccounts, BaseActivity.NavigationLevel.TopLevel)));
	}

	private void setupQuickLinks(Screen screen) {
		// The call order inside this callback sets the order in which links are added to the quick
		// links adapter, from file-a-claim to receipt organizer.
		ScreenLoader.load(getContext(), (loader) -> {
			setupFileAClaimQuickLink(screen);
			setupHsaQuicklink(loader.getSettings().getHsaTransactionUri());
			setupHsaInvestmentsQuickLink(screen);
			setupScanExpenseQuickLink(screen);
			setupDashboardQuickLink(screen);
			setupReceiptOrganizerQuickLink(screen);
		});
	}

	private void setupReceiptOrganizerQuickLink(Screen screen) {
		final ListItem receiptOrganizerListItem = ResourceQuery.getFirstListItem("ReceiptOrganizerItem", screen);
		if(receiptOrganizerListItem != null) {
			// The label is the item's screenTitle, not a line name. Clicking opens the item's URI
			// as a ReceiptOrganizer screen under the same title.
			String listItemName = receiptOrganizerListItem.screenTitle;

			int iconResId = R.drawable.quicklinks_receiptorganizer;
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinksItem(
					iconResId,
					AccessibilityUtils.combine(listItemName, FeatureFlags.getInstance().getString(FeatureFlags.QUICK_LINK_TEMPLATE)),
					listItemName,
					view -> ((HomeActivity)getActivity()).startScreen(receiptOrganizerListItem.getUri(), receiptOrganizerListItem.screenTitle, ScreenType.ReceiptOrganizer, BaseActivity.NavigationLevel.TopLevel)));
		}
	}

	/**
	 * Needs both the "ScanAnEligibleExpense" list, whose title labels the link, and the
	 * "ScanAnEligibleExpenseItem" item, which the click passes to onScanExpense. No link is added
	 * on a device without a camera.
	 */
	private void setupScanExpenseQuickLink(Screen screen) {
		final ScreenList screenList = ResourceQuery.getFirstList("ScanAnEligibleExpense", screen);
		final ListItem listItem = ResourceQuery.getFirstListItem("ScanAnEligibleExpenseItem", screen);
		if (screenList != null && listItem != null) {

			// don't show if no camera exists on device
			if(!hasCameraDevice()) return;

			String listTitle = screenList.title;
			// avoid using a null title
			if(listTitle == null)
				listTitle = "";

			int iconResId = R.drawable.quicklinks_scanexpense;
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinksItem(
					iconResId,
					AccessibilityUtils.combine(listTitle, FeatureFlags.getInstance().getString(FeatureFlags.QUICK_LINK_TEMPLATE)),
					listTitle,
					view -> onScanExpense(listItem)));
		}
	}

	private void setupSmartScan(Screen screen) {
		MaterialCardView card = view.findViewById(R.id.cardview_home_smartscan);
		ListItem smartScanList = ResourceQuery.getFirstListItem("SmartScanEobExpenseCategories", screen);
		if (smartScanList != null) {
			colorManager.styleCardView(card);

			// header
			{
				TextView headerTextView = view.findViewById(R.id.textview_home_smartscanheader);
				headerTextView.setText(ResourceQuery.getFirstLineName(smartScanList));
				colorManager.applyBodyColor(headerTextView);
			}

			// text
			{
				TextView smartScanText = view.findViewById(R.id.textview_home_smartscantext);
				smartScanText.setText(smartScanList.lines.get(1).name);
				colorManager.applyBodyColor(smartScanText);
			}

			// button + click listener
			{
				View.OnClickListener l;
				// When the item carries a listItemMessage, a tap shows that message in a dialog
				// instead of navigating. The dialog fragment is created once here and shown on
				// every tap.
				if (smartScanList.listItemMessage != null) {
					ErrorDialogFragment fragment = new ErrorDialogFragment();
					fragment.setMessage(smartScanList.listItemMessage.title, smartScanList.listItemMessage.text, false, false);

					HomeActivity activity = (HomeActivity)requireActivity();
					l = view -> activity.showDialogFragment(fragment);
				}
				else {
					// Here requireActivity is evaluated at click time, whereas the message branch
					// captures the activity during setup.
					l = view -> ((BaseActivity)requireActivity()).startScreen(Uri.parse(smartScanList.uri), smartScanList.screenTitle, ScreenType.Generic, BaseActivity.NavigationLevel.TopLevel);
				}

				MaterialButton smartScanBtn = view.findViewById(R.id.button_home_smartscanstart);
				smartScanBtn.setText(smartScanList.lines.get(2).name);
				colorManager.styleButton(smartScanBtn);
				smartScanBtn.setOnClickListener(l);

				// The card shares the button's listener, so a tap anywhere on the card does the
				// same thing as the button.
				card.setOnClickListener(l);
			}
		}
		else {
			card.setVisibility(View.GONE);
		}
	}

	private void setupTasks(Screen screen) {
		ListItem task = ResourceQuery.getFirstListItem("NoMessageCenterMessagesItem", screen);
		if (task != null) {
			String message = task.lines.get(0).name;
			mTaskAdapter.addItem(new TaskAdapter.TaskItem(message));
		}
		else {
			ScreenList messages = ResourceQuery.getFirstList("MessageCenterMessageList", screen);
			if (messages != null) {
				for (ListItem listItem : messages.listItems) {
					String description = null;
					String message = null;

					if (listItem.lines.size() == 2) {
						description = listItem.lines.get(0).name;
						message = listItem.lines.get(1).name;
					}
					else {
						message = listItem.lines.get(0).name;
					}


					mTaskAdapter.addItem(new TaskAdapter.TaskItem(description, message,
						view -> ((HomeActivity)getActivity())
							.startListItem(listItem, BaseActivity.NavigationLevel.TopLevel)));
				}
			}
		}
	}

	@Override
	public void bindScreen(Screen screen) {
		// A null screen is ignored. A non-null screen is stored even when no view exists yet, but
		// sections are filled only once view is set.
		if (screen == null) return;
		this.screen = screen;

		if (view == null) return;

		// The setup methods add to the adapters created in onCreateView, so the view check above
		// must pass before any of them run.
		setupAccounts(screen);
		setupSmartScan(screen);
		setupQuickLinks(screen);
		setupTasks(screen);
		setupCharts(screen);
		setupHeaderLogo();

		super.bindScreen(screen);
	}

	/**
	 * Adapters for the four cards, created in onCreateView and filled by the setup methods during
	 * binding.
	 */
	private AccountAdapter mAccountAdapter;

	private QuickLinksAdapter mQuickLinksAdapter;

	private TaskAdapter mTaskAdapter;

	private ChartsAdapter mChartsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Stored in the inherited view field, which bindScreen and the setup methods search with
		// findViewById.
		view = inflater.inflate(R.layout.fragment_home, container, false);

		// accounts
		{
			// textview
			TextView accountsHeaderTextView = view.findViewById(R.id.textview_home_accounts);
			// All four card blocks follow one pattern: style the title and card, create the
			// adapter with colorManager, and attach a vertical LinearLayoutManager with divider
			// decorations.
			colorManager.styleCardTitle(accountsHeaderTextView);

			// cardview
			final MaterialCardView accountsCardView = view.findViewById(R.id.cardview_home_accounts);
			colorManager.styleCardView(accountsCardView);

			// setup adapter
			mAccountAdapter = new AccountAdapter(colorManager);

			// setup layout manager
			final LinearLayoutManager accountsLayoutManager = new LinearLayoutManager(getActivity());

			// setup recycler view
			final RecyclerView accountsRecyclerView = view.findViewById(R.id.recyclerview_home_accounts);
			accountsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

			// setup recycler item adapter
			accountsRecyclerView.setLayoutManager(accountsLayoutManager);

			accountsRecyclerView.setAdapter(mAccountAdapter);
		}

		// quick links
		{
			// textview
			TextView quickLinksHeaderTextview = view.findViewById(R.id.textview_home_quicklinks);
			colorManager.styleCardTitle(quickLinksHeaderTextview);

			// cardview
			final MaterialCardView quickLinksCardView = view.findViewById(R.id.cardview_home_quicklinks);
			colorManager.styleCardView(quickLinksCardView);

			// setup adapter
			mQuickLinksAdapter = new QuickLinksAdapter(colorManager);

			// setup layout manager
			final LinearLayoutManager quickLinksLayoutManager = new LinearLayoutManager(getActivity());

			// setup recycler view
			final RecyclerView quickLinksRecyclerView = view.findViewById(R.id.recyclerview_home_quicklinks);
			quickLinksRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

			// setup recycler item adapter
			quickLinksRecyclerView.setLayoutManager(quickLinksLayoutManager);

			quickLinksRecyclerView.setAdapter(mQuickLinksAdapter);
		}

		// tasks
		{
			// textview
			TextView taskHeaderTextView = view.findViewById(R.id.textview_home_tasks);
			colorManager.styleCardTitle(taskHeaderTextView);

			// cardview
			final MaterialCardView taskCardView = view.findViewById(R.id.cardview_home_tasks);
			colorManager.styleCardView(taskCardView);

			// setup adapter
			mTaskAdapter = new TaskAdapter(colorManager);

			// setup layout manager
			final LinearLayoutManager taskLayoutManager = new LinearLayoutManager(getActivity());

			// setup recycler view
			final RecyclerView taskRecyclerView = view.findViewById(R.id.recyclerview_home_tasks);
			taskRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

			// setup recycler item adapter
			taskRecyclerView.setLayoutManager(taskLayoutManager);

			taskRecyclerView.setAdapter(mTaskAdapter);
		}

		// charts
		{
			// card view
			mChartsCardView = view.findViewById(R.id.cardview_home_charts);

			// textview
			mChartsTitle = view.findViewById(R.id.textview_home_charts);
			colorManager.styleCardTitle(mChartsTitle);

			// cardview
			colorManager.styleCardView(mChartsCardView);

			// setup adapter
			mChartsAdapter = new ChartsAdapter(colorManager);

			// setup layout manager
			final LinearLayoutManager chartsLayoutManager = new LinearLayoutManager(getActivity());

			// setup recycler view
			final RecyclerView chartsRecyclerView = view.findViewById(R.id.recyclerview_home_charts);
			chartsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

			// setup recycler item adapter
			chartsRecyclerView.setLayoutManager(chartsLayoutManager);

			chartsRecyclerView.setAdapter(mChartsAdapter);
		}

		// partner logo
		{
			View partnerLogoImageView = view.findViewById(R.id.imageview_home_partnerbanner);
			// The banner's content description joins the BANNER_TITLE and BANNER_DETAIL flag
			// strings, and the image is marked as an accessibility heading.
			String partnerLogoContentDescription = AccessibilityUtils.combine(
					FeatureFlags.getInstance().getString(FeatureFlags.BANNER_TITLE),
					FeatureFlags.getInstance().getString(FeatureFlags.BANNER_DETAIL));
			partnerLogoImageView.setContentDescription(partnerLogoContentDescription);
			AccessibilityUtils.markAsHeading(view.findViewById(R.id.imageview_home_partnerbanner));
		}

		// Called only after all four adapters and the chart views are assigned, because the setup
		// methods write into them.
		bindScreen();

		return view;
	}

	/**
	 * Content is shown in the four card RecyclerViews, so this fragment supplies no single
	 * ListView and no base adapter.
	 */
	@Override
	public ListView getListView() {
		return null;
	}

	@Override
	BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
		return null;
	}

	@Override
	public String getAnalyticsScreenKey() {
		// Fixed key that identifies this screen to analytics.
		return "Home";
	}
}
