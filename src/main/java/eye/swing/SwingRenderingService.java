package eye.swing;

import eye.page.folio.FolioReportVodel;
import eye.page.folio.OrderTableVodel;
import eye.page.folio.PortfolioPage;
import eye.swing.common.ButtonView;
import eye.swing.common.FieldView;
import eye.swing.common.RefListView;
import eye.swing.common.graph.TimeChartView;
import eye.swing.common.table.TableView;
import eye.swing.folio.FolioReportView;
import eye.swing.folio.OrderTableView;
import eye.swing.folio.PortfolioMapView;
import eye.swing.folio.PortfolioView;
import eye.swing.school.CourseView;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.service.DataService;
import eye.vodel.service.RenderingService;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Draws pages in the client's one window (S.root): each page's view in turn fills it. Messages
 * and questions are dialogs over it; rendering work runs on the Swing event thread.
 */
public class SwingRenderingService extends RenderingService {

	/**
	 * Views by vodel class: a vodel gets the view of its type (TYPE_VIEWS), else of its nearest
	 * class listed here, else a view that lays out its children.
	 */
	private static final Map<Class<?>, Supplier<AbstractView<?>>> VIEWS = Map.of(
			OrderTableVodel.class, OrderTableView::new,
			TableVodel.class, TableView::new,
			ButtonVodel.class, ButtonView::new,
			FieldVodel.class, FieldView::new,
			TimeChartVodel.class, TimeChartView::new,
			FolioReportVodel.class, FolioReportView::new,
			PortfolioPage.class, PortfolioView::new,
			CoursePage.class, CourseView::new);

	/** views by vodel type, ahead of VIEWS */
	private static final Map<String, Supplier<AbstractView<?>>> TYPE_VIEWS = Map.of(
			"PortfolioMap", PortfolioMapView::new,
			"RefList", RefListView::new);

	private JFrame frame;

	public SwingRenderingService() {
		globalService = true;
	}

	public static SwingRenderingService get() {
		return (SwingRenderingService) RenderingService.get();
	}

	@Override
	public boolean ask(String s) {
		boolean[] yes = new boolean[1];
		runOnRenderingThread(() -> yes[0] = JOptionPane.showConfirmDialog(S.root, s, "Please confirm",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
		return yes[0];
	}

	@Override
	public void doKillPage() {
		Env env = Env.get();
		runOnRenderingThread(() -> {
			if (frame != null) {
				show(new JPanel(), null);
			}
		});
		env.close();
	}

	/**
	 * The page's view stays in the window until the next page is rendered there.
	 */
	@Override
	public void doMothballPage() {
	}

	@Override
	public void doRestorePage() {
		runOnRenderingThread(() -> show((JComponent) Env.getPage().getWidget(), Env.getPage()));
	}

	/**
	 * The vodel's view, made and displayed on the first call.
	 */
	@SuppressWarnings("unchecked")
	public <W extends JComponent> W ensureWidget(Vodel vodel) {
		if (vodel.getWidget() == null) {
			AbstractView<Vodel> view = createView(vodel);
			view.vodel = vodel;
			vodel.setWidget(view);
			view.display();
		}
		return (W) vodel.getWidget();
	}

	@Override
	public void refresh(VodelRefreshEvent e) {
		runOnRenderingThread(e, false);
	}

	@Override
	public void renderPage() {
		runOnRenderingThread(() -> show(ensureWidget(Env.getPage()), Env.getPage()));
	}

	@Override
	public void report(CharSequence s) {
		Log.info("Reported: " + s, "render");
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(S.root, String.valueOf(s)));
	}

	/**
	 * Runs at once on the event thread; from another thread it is queued there, and with pause the
	 * caller waits for it (its exception is thrown to the caller).
	 */
	@Override
	public void runOnRenderingThread(Runnable runThis, boolean pause) {
		if (SwingUtilities.isEventDispatchThread()) {
			runThis.run();
		} else if (!pause) {
			SwingUtilities.invokeLater(runThis);
		} else {
			try {
				SwingUtilities.invokeAndWait(runThis);
			} catch (InvocationTargetException e) {
				throw ExceptionUtil.wrap(e.getCause());
			} catch (InterruptedException e) {
				throw new Interupt(e);
			}
		}
	}

	/**
	 * Reloads the page's data in the background; the fields then refresh their views.
	 */
	@Override
	public void updatePage(boolean full) {
		DataService data = DataService.get();
		new PageWorker() {
			@Override
			protected void doInBackground() {
				data.update();
			}
		};
	}

	/**
	 * The event queue has no priorities: every request takes its turn.
	 */
	@Override
	protected void doRunOnEventThread(Runnable r, boolean wait, int priority) {
		runOnRenderingThread(r, wait);
	}

	@Override
	protected void init() {
	}

	@SuppressWarnings("unchecked")
	private AbstractView<Vodel> createView(Vodel vodel) {
		Supplier<AbstractView<?>> factory = vodel.getType() == null ? null : TYPE_VIEWS.get(vodel.getType());
		for (Class<?> c = vodel.getClass(); factory == null && c != null; c = c.getSuperclass()) {
			factory = VIEWS.get(c);
		}
		return factory != null ? (AbstractView<Vodel>) factory.get() : new AbstractView<Vodel>() {
		};
	}

	/**
	 * Puts a page's view in the window, titled with the page's label, and shows the window; popups
	 * of the page before close. The window is made for the first page and ends the client when it
	 * is closed.
	 */
	private void show(JComponent view, PageVodel page) {
		MenuSelectionManager.defaultManager().clearSelectedPath();
		if (frame == null) {
			frame = new JFrame();
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.setSize(Sizes.scale(1100), Sizes.scale(760));
			frame.setLocationRelativeTo(null);
			S.root = frame;
		}
		frame.setContentPane(view);
		frame.setTitle(page == null ? "" : page.getLabel() != null ? page.getLabel() : page.getName());
		frame.revalidate();
		frame.repaint();
		frame.setVisible(true);
	}
}
