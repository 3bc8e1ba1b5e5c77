package interactor;

import app.interactor.BoardFlowService;
import app.interactor.MxTag;

/**
 * The user's profile service (BoardFlowService) as the dashboard names its listeners and states.
 */
public interface MyProfileInteractor {

    /** Told of the user's flows (tags) that are added, changed and removed. */
    interface FlowListener extends BoardFlowService.FlowListener {
        void onFlowStateChanged(MxTag flow);

        void onFlowUpdated(MxTag flow);

        @Override
        default void onFlowAdded(MxTag flow) {
            onFlowStateChanged(flow);
        }

        @Override
        default void onFlowChanged(MxTag flow) {
            onFlowUpdated(flow);
        }
    }

    /** Told of the steps of the user's account upgrade. */
    interface UpgradeListener {
        void onUserLoadCompleted();

        void onUserUpgrading();

        void onUserUpgradeStarted();

        void onUserOrgUpdated();

        void onAccountChanged();
    }

    /** The upgrade states (BoardFlowService.FlowUpgradeState). */
    final class UpgradeState {
        public static final BoardFlowService.FlowUpgradeState NONE = BoardFlowService.FlowUpgradeState.NONE;
        public static final BoardFlowService.FlowUpgradeState UPGRADING = BoardFlowService.FlowUpgradeState.UPGRADING;
        public static final BoardFlowService.FlowUpgradeState UPGRADE_COMPLETED = BoardFlowService.FlowUpgradeState.UPGRADE_COMPLETED;

        private UpgradeState() {
        }
    }
}
