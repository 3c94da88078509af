/*
 * Runnable that copies six values from a SpecInfoResponse into the owner controller's specInfo,
 * creating it on first use, then passes specInfo to DeviceController.access$5300.
 */
package jp.selvedex.mbg.pioneerkit.async;

import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;

class SpecInfoUpdateTask implements Runnable
{
    private final jp.selvedex.mbg.pioneerkit.protocol.response.SpecInfoResponse response;
    final SpecHolder owner;

    SpecInfoUpdateTask(SpecHolder d1, jp.selvedex.mbg.pioneerkit.protocol.response.SpecInfoResponse a1)
    {
        owner = d1;
        this.response = a1;
    }

    @Override
    public void run()
    {
        // A null response skips the copy, so the existing specInfo, which may still be null, is
        // passed on unchanged.
        if (this.response != null)
        {
            // Created lazily so the first response fills a fresh object, while later responses
            // overwrite the same instance's fields.
            if (owner.controller.specInfo == null)
            {
                owner.controller.specInfo = new ExtDeviceSpecInfo();
            }

            owner.controller.specInfo.setFirstValue(this.response.getFirstValue());
            owner.controller.specInfo.setThirdValue(this.response.getThirdValue());
            owner.controller.specInfo.setSecondValue(this.response.getSecondValue());
            owner.controller.specInfo.setFourthValue(this.response.getFourthValue());
            owner.controller.specInfo.setFifthValue(this.response.getFifthValue());
            owner.controller.specInfo.setSixthValue(this.response.getSixthValue());
        }

        DeviceController.access$5300(owner.controller, owner.controller.specInfo);
    }
}
