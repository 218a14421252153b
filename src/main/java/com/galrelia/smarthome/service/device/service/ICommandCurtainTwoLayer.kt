/*
 * Declares ICommandCurtainTwoLayer with exactly the members of ICommandAirVinService and adds none
 * of its own.
 */
package com.galrelia.smarthome.service.device.service

interface ICommandCurtainTwoLayer : ICommandAirVinService
