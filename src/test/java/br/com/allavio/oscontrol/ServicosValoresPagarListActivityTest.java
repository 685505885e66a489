/*
 * Logs the admin into the stub, opens the report and dismisses the first prompt. It then opens the
 * filter dialog from the menu and keeps it for the test. pickDate and pickTeam drive the dialog's
 * widgets as a user would, idling the main looper after each step so their listeners run. One test
 * checks the grouped rows and the total for the ten days up to today and one team. The other
 * checks that reversed dates are refused and that the clear button resets the filter.
 */
package br.com.allavio.oscontrol;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.allavio.oscontrol.model.Equipe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static br.com.allavio.oscontrol.StubSession.idle;
import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The payable-services report: an admin picks dates and a team in the filter; rows per service and the footer total. */
@RunWith(RobolectricTestRunner.class)
public class ServicosValoresPagarListActivityTest {

	private StubSession session;
	private ServicosValoresPagarListActivity report;
	private Dialog filter;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start().login("admin", "admin");
		// setup() starts the first load, which for an admin with no team selected shows the prompt
		// checked next.
		report = Robolectric.buildActivity(ServicosValoresPagarListActivity.class).setup().get();
		// An admin's first load waits for a team.
		assertEquals("Selecione uma equipe", message());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(report).clickMenuItem(R.id.filter_ordem_servico_e);
		idle();
		// Idling after the menu click lets the filter dialog show; it is then the latest dialog.
		filter = ShadowDialog.getLatestDialog();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * String.valueOf turns a null message into the text "null" instead of throwing.
	 */
	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Picks a date in the date dialog the button opens, daysAgo days before today. */
	private void pickDate(int button, int daysAgo) {
		// A width above zero shows the button was laid out in the dialog, so the click reaches a
		// visible control.
		assertTrue(filter.findViewById(button).getWidth() > 0);
		filter.findViewById(button).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Subtracting days lets Calendar roll the month and year; ten days back from the 5th lands
		// in the previous month.
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// DatePicker and Calendar both number months from zero, so the values pass through
		// unchanged.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void pickTeam(String name) {
		Spinner equipes = filter.findViewById(R.id.spFilterEquipe);
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) equipes.getAdapter();
		// Only Equipe items are considered, so an entry of another type can never be chosen. If no
		// name matches, the selection stays as it was; if several match, the last one wins.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Equipe && name.equals(adapter.getItem(i).toString())) equipes.setSelection(i);
		}
		idle();
	}

	@Test
	public void teamServicesOfThePeriodAreGroupedWithTheirTotal() throws Exception {
		pickDate(R.id.btnDataInicio, 10);
		pickDate(R.id.btnDataFim, 0);
		pickTeam("Equipe Hidráulica 1");
		filter.findViewById(R.id.btnPesquisar).performClick();
		ListView list = report.findViewById(R.id.list);
		TextView total = report.findViewById(R.id.txtValorTotalTotal);
		// The footer row counts in the adapter, so the report has loaded once the count exceeds
		// the footer count.
		waitFor(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
		assertFalse(filter.isShowing());

		Map<String, String> rows = new HashMap<>();
		// Footer rows are left out of the count, so only service rows are read.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.put(((TextView) row.findViewById(R.id.txtServicoValorServico)).getText().toString(),
					((TextView) row.findViewById(R.id.txtServicoValorQuantidade)).getText() + " "
							+ ((TextView) row.findViewById(R.id.txtServicoValorTotal)).getText());
		}
		Map<String, String> expected = new HashMap<>();
		// Amounts follow Brazilian formatting: comma for decimals, dot for thousands.
		expected.put("SRV001", "1 R$ 180,00");   // an order's repair
		expected.put("SRV003", "1 R$ 320,00");   // an order's sewage link
		expected.put("SOB001", "20 R$ 840,00");  // a work's paving
		assertEquals(expected, rows);
		// The total is 180 + 320 + 840 = 1340, shown as "R$ 1.340,00".
		assertEquals("Total: R$ 1.340,00", total.getText().toString());
	}

	@Test
	public void reversedDatesAreRefused() {
		// The start is today and the end three days ago, so the start falls after the end.
		pickDate(R.id.btnDataInicio, 0);
		pickDate(R.id.btnDataFim, 3);
		pickTeam("Equipe Hidráulica 1");
		filter.findViewById(R.id.btnPesquisar).performClick();
		assertEquals("Data inicial deve ser menor do que data final", message());

		// "Limpar" clears the dates and the team
		assertTrue(filter.findViewById(R.id.btnLimpar).getWidth() > 0);
		filter.findViewById(R.id.btnLimpar).performClick();
		// After clearing, the end button shows its label again instead of a date.
		assertEquals("Data Fim", ((TextView) filter.findViewById(R.id.btnDataFim)).getText().toString());
		filter.findViewById(R.id.btnPesquisar).performClick();
		// The search now stops at the team check, since clearing removed the team as well as the
		// dates.
		assertEquals("Selecione uma equipe", message());
	}
}
