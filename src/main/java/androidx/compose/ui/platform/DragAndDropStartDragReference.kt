package androidx.compose.ui.platform

import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AndroidComposeView.startDrag, used by the drag-and-drop modifier listener
class DragAndDropStartDragReference(receiver: Any?) : 
    FunctionReferenceImpl(
        3,
        receiver,
        AndroidComposeView::class.java,
        "startDrag",
        "startDrag-12SF9DM(Landroidx/compose/ui/draganddrop/DragAndDropTransferData;JLkotlin/jvm/functions/Function1;)Z",
        0
    ),
    Function3<DragAndDropTransferData?, Size, Function1<DrawScope, Unit>, Boolean> 
{
    /**
     * The arity of 3 passed to the superclass matches these three parameters.
     */
    override fun invoke(
        p1: DragAndDropTransferData?,
        p2: Size,
        p3: Function1<DrawScope, Unit>
    ): Boolean {
        // The receiver is held as Any?, so a receiver that is not an AndroidComposeView makes this
        // cast throw ClassCastException.
        return (receiver as AndroidComposeView).startDrag(p1, p2, p3)
    }
}
