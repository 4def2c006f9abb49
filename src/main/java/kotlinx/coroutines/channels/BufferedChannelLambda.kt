package kotlinx.coroutines.channels

import kotlin.jvm.functions.Function3
import kotlinx.coroutines.selects.SelectInstance

class BufferedChannelLambda(val channel: BufferedChannel<*>) : Function3<SelectInstance<*>?, Any?, Any?, Any?> {
    override fun invoke(select: SelectInstance<*>?, param: Any?, clauseObject: Any?): Any? {
        // All three select arguments pass through unchanged to this channel.
        return channel.processResultSelectReceive(select, param, clauseObject)
    }
}
