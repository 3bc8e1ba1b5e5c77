package home;

/**
 * The dashboard presenter's steps (HomePresenter) under the name the presenter implements.
 */
public interface DashboardContract extends HomePresenter {
}
