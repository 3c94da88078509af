/*
 * Runnable that passes a fixed byte array to DeviceController.access$5600 with its owner's
 * controller.
 */
package jp.selvedex.mbg.pioneerkit.async;

class ByteWriteTask implements Runnable
{
    private final byte[] data;
    final SpecHolder owner;

    ByteWriteTask(SpecHolder d1, byte[] bs)
    {
        owner = d1;
        this.data = bs;
    }

    @Override
    public void run()
    {
        DeviceController.access$5600(owner.controller, this.data);
    }
}
