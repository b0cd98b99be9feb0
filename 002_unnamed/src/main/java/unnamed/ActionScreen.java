package unnamed;

public abstract class ActionScreen extends DisplayScreen {

	public ActionScreen() {
	}
}
